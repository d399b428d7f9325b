/*
 * Fixed list of quiz achievements, each a pair of type and threshold level, from which display
 * text, resource keys and preference keys are derived. find scans all constants in order, and the
 * text methods branch on the type and place the level into a MessageFormat pattern.
 */
package app.quiz;

import java.text.MessageFormat;

public enum Achievement {
  STAR_1(AchievementType.STAR, 1),
  STAR_2(AchievementType.STAR, 2),
  STAR_3(AchievementType.STAR, 3),
  STAR_4(AchievementType.STAR, 4),
  STAR_5(AchievementType.STAR, 5),
  STAR_6(AchievementType.STAR, 6),
  STAR_7(AchievementType.STAR, 7),
  SINGLE_PLR_10(AchievementType.SINGLE_PLR, 10),
  SINGLE_PLR_12(AchievementType.SINGLE_PLR, 12),
  SINGLE_PLR_14(AchievementType.SINGLE_PLR, 14),
  SINGLE_PLR_16(AchievementType.SINGLE_PLR, 16),
  COMP_SKILL_1(AchievementType.COMP_SKILL, 1),
  COMP_SKILL_2(AchievementType.COMP_SKILL, 2),
  COMP_SKILL_3(AchievementType.COMP_SKILL, 3),
  COMP_SKILL_4(AchievementType.COMP_SKILL, 4),
  COMP_SKILL_5(AchievementType.COMP_SKILL, 5),
  COMP_SKILL_6(AchievementType.COMP_SKILL, 6),
  CONSEC_WINS_2(AchievementType.CONSEC_WINS, 2),
  CONSEC_WINS_3(AchievementType.CONSEC_WINS, 3),
  CONSEC_WINS_4(AchievementType.CONSEC_WINS, 4),
  CONSEC_WINS_5(AchievementType.CONSEC_WINS, 5),
  CONSEC_WINS_7(AchievementType.CONSEC_WINS, 7),
  CONSEC_WINS_9(AchievementType.CONSEC_WINS, 9),
  BEST_BEATEN_4(AchievementType.BEST_BEATEN, 4),
  BEST_BEATEN_5(AchievementType.BEST_BEATEN, 5),
  BEST_BEATEN_6(AchievementType.BEST_BEATEN, 6),
  BEST_BEATEN_7(AchievementType.BEST_BEATEN, 7);

  private AchievementType type;
  private int level;

  /**
   * Returns null when no constant matches, e.g. find(CONSEC_WINS, 6), since that type has only
   * levels 2, 3, 4, 5, 7 and 9.
   */
  public static Achievement find(AchievementType type, int level) {
    for (Achievement achieve : values()) {
      if (achieve.type == type && achieve.level == level) {
        return achieve;
      }
    }
    return null;
  }

  /**
   * Only COMP_SKILL gets the best-score wording; every other type shares the second pattern, with
   * the argument inserted as given.
   */
  public String formatProgress(String currentProgress) {
    if (type == AchievementType.COMP_SKILL) {
      return MessageFormat.format("Best Score Achieved: {0}", currentProgress);
    }
    return MessageFormat.format("Achieved Reached: {0}", currentProgress);
  }

  /**
   * STAR_3 yields achieve_star3. MessageFormat would add grouping separators to numbers of 1000 or
   * more, but every level here is below 17, so the keys stay plain.
   */
  public String getResourceKey() {
    if (type == AchievementType.STAR) {
      return MessageFormat.format("achieve_star{0}", level);
    }
    else if (type == AchievementType.SINGLE_PLR) {
      return MessageFormat.format("achieve_single{0}", level);
    }
    else if (type == AchievementType.COMP_SKILL) {
      return MessageFormat.format("achieve_comp{0}", level);
    }
    else if (type == AchievementType.CONSEC_WINS) {
      return MessageFormat.format("achieve_consec{0}", level);
    }
    else if (type == AchievementType.BEST_BEATEN) {
      return MessageFormat.format("achieve_beaten{0}", level);
    }
    return "achieve_unknown";
  }

  /**
   * Each of the five types has a branch, so null is returned only for a type that is added without
   * one.
   */
  public String getDescription() {
    if (type == AchievementType.STAR) {
      return MessageFormat.format("Reached {0} star rating", level);
    }
    else if (type == AchievementType.COMP_SKILL) {
      return MessageFormat.format("Beaten computer at skill {0}", level);
    }
    else if (type == AchievementType.SINGLE_PLR) {
      return MessageFormat.format("Correctly answered {0} questions", level);
    }
    else if (type == AchievementType.CONSEC_WINS) {
      return MessageFormat.format("Won {0} consecutive matches", level);
    }
    else if (type == AchievementType.BEST_BEATEN) {
      return MessageFormat.format("Beaten a player rated at {0} stars", level);
    }
    return null;
  }

  /**
   * Built from the enum constant name, e.g. STAR_4 gives user.STAR.4, so renaming an
   * AchievementType constant changes every key for that type.
   */
  public String getPreferenceKey() {
    return "user." + getType().name() + "." + getLevel();
  }

  Achievement(AchievementType type, int level) {
    this.type = type;
    this.level = level;
  }

  public AchievementType getType() {
    return type;
  }

  public int getLevel() {
    return level;
  }

  public enum AchievementType {
    STAR,
    SINGLE_PLR, COMP_SKILL,
    CONSEC_WINS,
    BEST_BEATEN;
  }
}
