package lobby;

import app.lobby.LobbyClient;
import app.lobby.OnlinePlayer;

/**
 * What the activity hears of the lobby, always on the main thread (dispatch.LobbyDispatcher hands
 * the calls on from LobbyClient's threads).
 */
public interface GameListener {

    void onStateChanged(LobbyClient.ConnectionState state);

    /**
     * A negotiation that had involved the user failed in the given state; rejected is true when
     * the opponent rejected it, false when it timed out.
     */
    void onNegotiationFailed(LobbyClient.ConnectionState state, boolean rejected);

    /** Both players are in the game room; token is the negotiated seed. */
    void onGameStart(OnlinePlayer[] players, String token);

    /** A chat message from the opponent. */
    void onChatMessage(String message);

    void onError(Exception e);

    void onOpponentLeft();

    void onGameMessage(String message);
}
