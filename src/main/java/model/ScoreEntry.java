package model;

import java.util.Date;

/**
 * One row of a hi-score table. Type 0 is a single-player score (score and correct answers as
 * level), type 1 a win against the computer (score is the skill, nickname the result token), type 2
 * a ranked online player (score is the rating, nickname the stars).
 */
public class ScoreEntry {
	private int rank;
	private final String name;
	private final int score;
	private final int level;
	private final Date date;
	private final String nickname;
	private final int type;
	private final long avatarId;

	public ScoreEntry(String name, int score, int level, Date date, String nickname, int type, long avatarId) {
		this.name = name;
		this.score = score;
		this.level = level;
		this.date = date;
		this.nickname = nickname;
		this.type = type;
		this.avatarId = avatarId;
	}

	public int getRank() {
		return rank;
	}

	void setRank(int rank) {
		this.rank = rank;
	}

	public String getName() {
		return name;
	}

	public int getScore() {
		return score;
	}

	public int getLevel() {
		return level;
	}

	public Date getDate() {
		return date;
	}

	public String getNickname() {
		return nickname;
	}

	public int getType() {
		return type;
	}

	/** The player's id; 0 when unknown. */
	public long getAvatarId() {
		return avatarId;
	}
}
