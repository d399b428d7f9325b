package app.lobby;

/**
 * The calls LobbyClient makes while it connects, negotiates and plays. Most come from the client's
 * worker thread and from Smack's threads, so implementations must not touch views directly.
 */
public interface GameListener {

    void onStateChanged(LobbyClient.ConnectionState state);

    /** The chosen opponent left the game room. */
    void onOpponentLeft();

    /** Text of a GAME message the opponent sent to the game room. */
    void onGameMessage(String message);

    /** Text of a CHAT message the opponent sent to the game room. */
    void onChatMessage(String message);

    /**
     * A negotiation that had involved the local user ended in the given state: rejected is true
     * when the opponent sent REJECT, false when it timed out.
     */
    void onNegotiationFailed(LobbyClient.ConnectionState state, boolean rejected);

    /** Both players are in the game room, in natural order; seed is the negotiated seed. */
    void onGameStarted(OnlinePlayer[] players, String seed);

    void onError(Exception e);
}
