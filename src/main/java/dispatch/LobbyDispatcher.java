package dispatch;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

import app.lobby.GameListener;
import app.lobby.LobbyClient.ConnectionState;
import app.lobby.OnlinePlayer;

import com.melmerel.mpserver.MultiplayerService;

/**
 * LobbyClient's listener, created by MultiplayerService with itself. Each state goes straight to
 * the service (its notifications, wake locks and the state the views read); every call is handed
 * on to the activity's listener on the main thread, since LobbyClient calls from its worker and
 * from Smack's threads.
 */
public class LobbyDispatcher implements GameListener {

    /** Challenges left unanswered in a row after which the service disconnects. */
    static final int MAX_IGNORED = 3;

    private final MultiplayerService service;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile lobby.GameListener listener;
    private int ignored;

    public LobbyDispatcher(MultiplayerService service) {
        this.service = service;
    }

    /** The activity's listener; null while no activity is bound. */
    public void setListener(lobby.GameListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStateChanged(final ConnectionState state) {
        service.onStateChanged(state);
        if (state == ConnectionState.CONNECTING || state == ConnectionState.WAITING_FOR_ACCEPT
                || state == ConnectionState.WAITING_FOR_CONFIRM) {
            // a new session, or the user answered a challenge
            synchronized (this) {
                ignored = 0;
            }
        } else if (state == ConnectionState.WAITING_FOR_USER_CONFIRM) {
            // The opponent accepted this side's proposal: this side now opens the game room and
            // sends CONFIRM, which the service's confirmGame does. Off this thread, which may
            // be the one delivering the opponent's messages.
            new Thread(service::confirmGame, "lobby-confirm").start();
        }
        post(l -> l.onStateChanged(state));
    }

    @Override
    public void onNegotiationFailed(final ConnectionState state, final boolean rejected) {
        if (!rejected && (state == ConnectionState.WAITING_FOR_USER_PROPOSE
                || state == ConnectionState.WAITING_FOR_USER_ACCEPT)) {
            // The user let a challenge time out; after a few in a row the service reports it and
            // disconnects. reportIgnored sleeps, so it runs on its own thread.
            final int count;
            synchronized (this) {
                count = ++ignored >= MAX_IGNORED ? ignored : 0;
                if (count > 0) {
                    ignored = 0;
                }
            }
            if (count > 0) {
                new Thread(() -> service.reportIgnored(count), "lobby-ignored").start();
            }
        }
        post(l -> l.onNegotiationFailed(state, rejected));
    }

    @Override
    public void onGameStarted(final OnlinePlayer[] players, final String seed) {
        post(l -> l.onGameStart(players, seed));
    }

    @Override
    public void onChatMessage(final String message) {
        post(l -> l.onChatMessage(message));
    }

    @Override
    public void onGameMessage(final String message) {
        post(l -> l.onGameMessage(message));
    }

    @Override
    public void onOpponentLeft() {
        post(l -> l.onOpponentLeft());
    }

    @Override
    public void onError(final Exception e) {
        post(l -> l.onError(e));
    }

    /** Runs the call on the main thread with the listener set by then, if any. */
    private void post(final Consumer<lobby.GameListener> call) {
        mainHandler.post(() -> {
            lobby.GameListener l = listener;
            if (l != null) {
                call.accept(l);
            }
        });
    }
}
