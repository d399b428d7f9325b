package app.lobby;

/**
 * A game message could not be sent: the client is not playing, or the connection failed.
 */
public class GameException extends Exception {

    public GameException(String message) {
        super(message);
    }

    public GameException(Throwable cause) {
        super(cause);
    }
}
