package app.quiz.render;

/**
 * Use score to rate player difficulty
 */
public abstract class LevelUtils {

    public static int offsetY(int yLevel, int y) {
        int screenOffset = 0;
        if(yLevel < 38) {
            // Below level 38, each missing level shifts y up by 16. For example, level 30 gives
            // y-128.
            screenOffset = (38 - yLevel) * 32 / 2;
        }
        return y - screenOffset;
    }

    public static int difficultyLevel(int score) {
        // Maps scores into levels 0..7 in steps of 200 from 700. For example, 1150 gives 2, and
        // anything from 2100 upward gives 7.
        int level = (score - 700) / 200;
        if(level < 0) level = 0;
        if(level > 7) level = 7;
        return level;
    }
}
