package model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A hi-score table: local (read from a file on the device), recent (best scores of one kind sent
 * to the server in the last days) or ranking (top rated online players). Rows are kept best first
 * and ranked from 1, at most limit of them; a table that is not primary keeps one row per player.
 * Status: 0 not loaded yet, 1 loading, 2 loaded, 3 failed. Readers fill it from other threads, so
 * every method is synchronized.
 */
public class HiScoreTable {
	/** A loaded server table is reloaded after this long. */
	private static final long MAX_AGE_MILLIS = 5 * 60 * 1000L;
	/** Kind of the ranking table, the online games. */
	public static final int KIND_RANKING = 2;

	private final String name;
	private final String fileKey;
	private final String version;
	private final int days;
	private final int kind;
	private final boolean local;
	private boolean primary;
	private int limit = Integer.MAX_VALUE;
	private int status = 0;
	private boolean stale = false;
	private long loadTime;
	private final List<ScoreEntry> entries = new ArrayList<ScoreEntry>();

	private HiScoreTable(String name, String fileKey, String version, int days, int kind, boolean local) {
		this.name = name;
		this.fileKey = fileKey;
		this.version = version;
		this.days = days;
		this.kind = kind;
		this.local = local;
	}

	public static HiScoreTable createLocalTable(String name, String fileKey, String version, int kind) {
		return new HiScoreTable(name, fileKey, version, 0, kind, true);
	}

	public static HiScoreTable createRecentTable(String name, String fileKey, String version, int days, int kind) {
		return new HiScoreTable(name, fileKey, version, days, kind, false);
	}

	public static HiScoreTable createRankingTable(String name, String fileKey, String version, int days) {
		return new HiScoreTable(name, fileKey, version, days, KIND_RANKING, false);
	}

	public synchronized void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public synchronized void setLimit(int limit) {
		this.limit = limit;
	}

	public synchronized int getLimit() {
		return limit;
	}

	/**
	 * A new score was saved somewhere: when it would place in this table, the table is stale and
	 * its next load fetches it again.
	 */
	public synchronized void addScore(int score) {
		if (entries.size() < limit || score > entries.get(entries.size() - 1).getScore()) {
			stale = true;
		}
	}

	/** True when never loaded, failed, marked by addScore, or a server table loaded too long ago. */
	public synchronized boolean isStale() {
		if (status == 1) return false;
		if (status != 2 || stale) return true;
		return !local && System.currentTimeMillis() - loadTime > MAX_AGE_MILLIS;
	}

	/** Empties the table for a new load: its status is loading until filled or failed. */
	public synchronized void clear() {
		entries.clear();
		stale = false;
		status = 1;
	}

	public synchronized void markLoadFailed() {
		status = 3;
	}

	/** Fills the loaded table: best first, one row per player unless primary, ranked, limited. */
	public synchronized void setEntries(List<ScoreEntry> list) {
		List<ScoreEntry> sorted = new ArrayList<ScoreEntry>(list);
		Collections.sort(sorted, new Comparator<ScoreEntry>() {
			public int compare(ScoreEntry a, ScoreEntry b) {
				if (a.getScore() != b.getScore()) return b.getScore() - a.getScore();
				if (a.getLevel() != b.getLevel()) return b.getLevel() - a.getLevel();
				return a.getDate().compareTo(b.getDate());
			}
		});
		entries.clear();
		Set<String> players = new HashSet<String>();
		for (ScoreEntry entry : sorted) {
			if (entries.size() >= limit) break;
			String player = entry.getAvatarId() != 0 ? "#" + entry.getAvatarId() : entry.getName();
			if (!primary && !players.add(player)) continue;
			entry.setRank(entries.size() + 1);
			entries.add(entry);
		}
		status = 2;
		loadTime = System.currentTimeMillis();
	}

	public boolean isLocal() {
		return local;
	}

	public boolean isRanking() {
		return !local && kind == KIND_RANKING;
	}

	public int getKind() {
		return kind;
	}

	public String getFileKey() {
		return fileKey;
	}

	public String getVersion() {
		return version;
	}

	public int getDays() {
		return days;
	}

	public String getName() {
		return name;
	}

	public synchronized int getStatus() {
		return status;
	}

	/** Number of rows ranked fromRank or lower. */
	public synchronized int getEntryCount(int fromRank) {
		return Math.max(0, entries.size() - Math.max(fromRank, 1) + 1);
	}

	/** Rows ranked from to to (inclusive); null where no row has that rank. */
	public synchronized ScoreEntry[] getEntries(int from, int to) {
		ScoreEntry[] result = new ScoreEntry[Math.max(0, to - from + 1)];
		for (int rank = from; rank <= to; rank++) {
			if (rank >= 1 && rank <= entries.size()) result[rank - from] = entries.get(rank - 1);
		}
		return result;
	}

	/** Rows as drawn: the title row and one per entry. */
	public synchronized int getTotalRows() {
		return entries.size() + 1;
	}
}
