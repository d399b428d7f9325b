package hiscore;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import app.quiz.render.Logger;

import model.PlayerProfile;

/**
 * Writes one score as one line to a hi-score file, then closes it. The line holds, tab separated:
 * date (ms), score, correct answers, kind, player id, player name, and the user text (the result
 * token of a game against the computer). The server's table replies use the same line.
 */
public class HiScoreFileWriter {
	private final OutputStream os;
	private final ResultListener listener;

	public HiScoreFileWriter(OutputStream os, ResultListener listener) {
		this.os = os;
		this.listener = listener;
	}

	public void write(PlayerProfile profile, int score, int correct, String user, int kind) {
		String line = formatLine(new Date(), score, correct, kind, profile.getId(), profile.getName(), user);
		try {
			try {
				os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			} finally {
				os.close();
			}
			if (listener != null) listener.onComplete(line);
		} catch (IOException ex) {
			Logger.warnWithThrowable("HiScoreFileWriter", "Unable to write score", ex);
			if (listener != null) listener.onError(ex);
		}
	}

	static String formatLine(Date date, int score, int correct, int kind, long id, String name, String user) {
		return date.getTime() + "\t" + score + "\t" + correct + "\t" + kind + "\t" + id + "\t"
				+ clean(name) + "\t" + clean(user);
	}

	private static String clean(String text) {
		return text == null ? "" : text.replaceAll("[\t\r\n]", " ");
	}
}
