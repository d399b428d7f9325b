package hiscore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.quiz.render.Logger;

import model.HiScoreTable;
import model.ScoreEntry;

/**
 * Reads a hi-score file (lines as HiScoreFileWriter writes them) into a table, then closes it. An
 * unreadable line is skipped; a failed read marks the table failed.
 */
public class HiScoreFileReader {
	private final InputStream is;
	private final HiScoreTable table;
	private final ResultListener listener;

	public HiScoreFileReader(InputStream is, HiScoreTable table, ResultListener listener) {
		this.is = is;
		this.table = table;
		this.listener = listener;
	}

	public void read() {
		try {
			List<ScoreEntry> entries = readEntries(new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)));
			table.setEntries(entries);
			if (listener != null) listener.onComplete(entries.size() + " entries");
		} catch (IOException ex) {
			table.markLoadFailed();
			Logger.warnWithThrowable("HiScoreFileReader", "Unable to read " + table.getName(), ex);
			if (listener != null) listener.onError(ex);
		} finally {
			try {
				is.close();
			} catch (IOException ex) {
				// already read
			}
		}
	}

	static List<ScoreEntry> readEntries(BufferedReader reader) throws IOException {
		List<ScoreEntry> entries = new ArrayList<ScoreEntry>();
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.trim().length() == 0) continue;
			ScoreEntry entry = parseLine(line);
			if (entry != null) {
				entries.add(entry);
			} else {
				Logger.warn("HiScoreFileReader", "Skipped unreadable line: " + line);
			}
		}
		return entries;
	}

	/** One line as formatted by HiScoreFileWriter, or null when it cannot be read. */
	static ScoreEntry parseLine(String line) {
		String[] fields = line.split("\t", -1);
		if (fields.length != 7) return null;
		try {
			return new ScoreEntry(fields[5], Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
					new Date(Long.parseLong(fields[0])), fields[6], Integer.parseInt(fields[3]), Long.parseLong(fields[4]));
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
