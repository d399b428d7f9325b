package app.quiz.render;

/**
 * Adjusts a player's rating for the games played, and maps a rating to a star level.
 */
public abstract class LevelUtils {

    public static int adjustedRating(int gamesPlayed, int rating) {
        int penalty = 0;
        if(gamesPlayed < 38) {
            // Below 38 games played, each game short of 38 lowers the rating by 16. For example, 30
            // games give rating-128.
            penalty = (38 - gamesPlayed) * 32 / 2;
        }
        return rating - penalty;
    }

    public static int starLevel(int rating) {
        // Maps ratings into levels 0..7 in steps of 200 from 700. For example, 1150 gives 2, and
        // anything from 2100 upward gives 7.
        int level = (rating - 700) / 200;
        if(level < 0) level = 0;
        if(level > 7) level = 7;
        return level;
    }
}
