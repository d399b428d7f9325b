package app.lobby;

import java.util.Random;

/**
 * A player in the lobby. Everything other clients need to know travels in the nickname, which is
 * both the chat room nickname and the XMPP resource: "P|userId|stars|rating|version|session|name".
 * The session tag tells two connections of one user apart, so each has its own resource and
 * nickname, and it varies the seed from game to game.
 */
public class OnlinePlayer implements Comparable<OnlinePlayer> {

    private static final String PREFIX = "P";
    private static final char SEP = '|';
    private static final Random RANDOM = new Random();

    private final long userId;
    private final String name;
    private final int stars;
    private final int rating;
    private final String session;
    private final String version;

    /**
     * A null session gets a new random tag.
     */
    public OnlinePlayer(long userId, String name, int stars, int rating, String session, String version) {
        this.userId = userId;
        this.name = name == null ? "" : name;
        this.stars = stars;
        this.rating = rating;
        this.session = session != null ? session
                : Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
        // the separator cannot appear in the version, the one field before the name it could split
        this.version = version == null ? "" : version.replace(SEP, '_');
    }

    /**
     * The player that a nickname (a room occupant's resource) describes, or null when it is not a
     * player's nickname.
     */
    public static OnlinePlayer parse(String resource) {
        if (resource == null) {
            return null;
        }
        String[] parts = resource.split("\\" + SEP, 7);
        if (parts.length != 7 || !parts[0].equals(PREFIX) || parts[5].isEmpty()) {
            return null;
        }
        try {
            return new OnlinePlayer(Long.parseLong(parts[1]), parts[6], Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]), parts[5], parts[4]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The lower of the players' versions, compared as category labels are (as text): the game
     * offers only categories whose label does not sort after it. Null without players.
     */
    public static String gameToken(OnlinePlayer[] players) {
        String token = null;
        for (OnlinePlayer player : players) {
            if (player != null && (token == null || player.version.compareTo(token) < 0)) {
                token = player.version;
            }
        }
        return token;
    }

    /**
     * The seed both players of a game use, the same from either side, or null when the two cannot
     * play each other: no opponent, or versions of different major number (the text before the
     * first '.').
     */
    public String createSeed(OnlinePlayer other) {
        if (other == null || !major(version).equals(major(other.version))) {
            return null;
        }
        OnlinePlayer first = compareWith(other) <= 0 ? this : other;
        OnlinePlayer second = first == this ? other : this;
        return PasswordHasher.hash(first.getNickname(), second.getNickname()).substring(0, 16);
    }

    private static String major(String version) {
        int dot = version.indexOf('.');
        return dot < 0 ? version : version.substring(0, dot);
    }

    /**
     * Whether this player takes a game with the other: a player other than itself, with a version
     * it can play.
     */
    public boolean accepts(OnlinePlayer other) {
        return other != null && other.getId() != getId() && createSeed(other) != null;
    }

    /**
     * Orders by user id, then session tag. In the lobby a player chooses only opponents that do not
     * order before it, so of two players only the first opens the negotiation.
     */
    public int compareWith(OnlinePlayer other) {
        int c = Long.compare(userId, other.userId);
        return c != 0 ? c : session.compareTo(other.session);
    }

    @Override
    public int compareTo(OnlinePlayer other) {
        return compareWith(other);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OnlinePlayer)) {
            return false;
        }
        OnlinePlayer other = (OnlinePlayer) o;
        return userId == other.userId && session.equals(other.session);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(userId) * 31 + session.hashCode();
    }

    /** The id that tells players apart in the lobby; a user's other sessions count as the same. */
    public long getId() {
        return userId;
    }

    public long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    /** The name with the rating, e.g. "Anna (1520)". */
    public String getDisplayName() {
        return name + " (" + rating + ")";
    }

    public int getStars() {
        return stars;
    }

    public int getRating() {
        return rating;
    }

    public String getNickname() {
        return PREFIX + SEP + userId + SEP + stars + SEP + rating + SEP + version + SEP + session
                + SEP + name;
    }

    @Override
    public String toString() {
        return getNickname();
    }
}
