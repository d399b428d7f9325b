/*
 * Holds one participant's index, name, type, skill, rating and user id, set once in the
 * constructor with no setters. The static finders scan an array in order and return the first
 * player that passes a type test, or null if none does.
 */
package app.quiz;

public class Player {

    public enum PlayerType {
        COMPUTER, HUMAN_LOCAL, HUMAN_REMOTE
    }

    /**
     * Set by the caller; it is not checked against the player's position in any array.
     */
    private int playerIndex;
    private String name;
    private PlayerType type;
    private int skill;
    private int rating;
    private long userId;

    public Player(int playerIndex, String name, PlayerType type, int skill, int rating, long userId) {
        this.playerIndex = playerIndex;
        this.name = name;
        this.type = type;
        this.skill = skill;
        this.rating = rating;
        this.userId = userId;
    }

    /**
     * Returns the first COMPUTER player in array order, or null; a null element in the array would
     * throw NullPointerException.
     */
    public static Player findComputer(Player[] players) {
        Player found = null;
        for (Player player : players) {
            if (player.getType() == PlayerType.COMPUTER) {
                found = player;
                break;
            }
        }
        return found;
    }
    public static Player findHumanLocal(Player[] players) {
        Player found = null;
        for (Player player : players) {
            if (player.getType() == PlayerType.HUMAN_LOCAL) {
                found = player;
                break;
            }
        }
        return found;
    }
    /**
     * Matches any type other than HUMAN_LOCAL, so it returns the first computer or remote player
     * in array order.
     */
    public static Player findNonLocal(Player[] players) {
        Player found = null;
        for (Player player : players) {
            if (player.getType() != PlayerType.HUMAN_LOCAL) {
                found = player;
                break;
            }
        }
        return found;
    }

    public static Player findHumanRemote(Player[] players) {
        Player found = null;
        for (Player player : players) {
            if (player.getType() == PlayerType.HUMAN_REMOTE) {
                found = player;
                break;
            }
        }
        return found;
    }


    public int getPlayerIndex() { return playerIndex; }
    public String getName() {
        return name;
    }
    public int getRating() {
        return rating;
    }
    public int getSkill() {
        return skill;
    }
    public PlayerType getType() {
        return type;
    }
    public long getUserId() { return userId; }
}
