package app.quiz;

/**
 * A participant, identified by playerIndex, of one of three kinds.
 */
public class Player {

    public enum PlayerType {
        COMPUTER, HUMAN_LOCAL, HUMAN_REMOTE
    }

    private int playerIndex;
    private String name;
    private PlayerType type;
    private int score;
    private int jokers;
    private long timestamp;

    public Player(int playerIndex, String name, PlayerType type, int score, int jokers, long timestamp) {
        this.playerIndex = playerIndex;
        this.name = name;
        this.type = type;
        this.score = score;
        this.jokers = jokers;
        this.timestamp = timestamp;
    }

    /**
     * Each find method returns the first matching player in array order, or null if none matches.
     * Elements must not be null.
     */
    public static Player findComputer(Player[] ps) {
        Player p = null;
        for (Player pp : ps) {
            if (pp.getType() == PlayerType.COMPUTER) {
                p = pp;
                break;
            }
        }
        return p;
    }
    public static Player findHumanLocal(Player[] ps) {
        Player p = null;
        for (Player pp : ps) {
            if (pp.getType() == PlayerType.HUMAN_LOCAL) {
                p = pp;
                break;
            }
        }
        return p;
    }
    /**
     * Matches any player that is not local, either a computer or a remote human.
     */
    public static Player findNonLocal(Player[] ps) {
        Player p = null;
        for (Player pp : ps) {
            if (pp.getType() != PlayerType.HUMAN_LOCAL) {
                p = pp;
                break;
            }
        }
        return p;
    }

    public static Player findHumanRemote(Player[] ps) {
        Player p = null;
        for (Player pp : ps) {
            if (pp.getType() == PlayerType.HUMAN_REMOTE) {
                p = pp;
                break;
            }
        }
        return p;
    }


    public int getPlayerIndex() { return playerIndex; }
    public String getName() {
        return name;
    }
    public int getJokers() {
        return jokers;
    }
    public int getScore() {
        return score;
    }
    public PlayerType getType() {
        return type;
    }
    public long getTimestamp() { return timestamp; }
}
