package app.lobby;

/**
 * A message of the lobby protocol: its kind, a space and its text. CONTROL messages negotiate over
 * the direct chat, GAME and CHAT messages travel in the game room. parse(m.toString()) gives back
 * m's kind and text.
 */
public class LobbyMessage {

    public enum Kind {
        CONTROL, GAME, CHAT
    }

    private final Kind kind;
    private final String text;

    public LobbyMessage(Kind kind, String text) {
        this.kind = kind;
        this.text = text == null ? "" : text;
    }

    public Kind getKind() {
        return kind;
    }

    public String getText() {
        return text;
    }

    /**
     * A body that does not start with a kind's name and a space (or is null) is taken as CHAT
     * text as a whole, so the result is never null.
     */
    public static LobbyMessage parse(String body) {
        if (body == null) {
            return new LobbyMessage(Kind.CHAT, "");
        }
        int space = body.indexOf(' ');
        if (space > 0) {
            String head = body.substring(0, space);
            for (Kind kind : Kind.values()) {
                if (kind.name().equals(head)) {
                    return new LobbyMessage(kind, body.substring(space + 1));
                }
            }
        }
        return new LobbyMessage(Kind.CHAT, body);
    }

    @Override
    public String toString() {
        return kind.name() + " " + text;
    }
}
