package hiscore;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.quiz.render.Logger;

import model.HiScoreTable;
import model.ScoreEntry;

/**
 * Loads a server table on a background thread. Request fields: op=scores, key, version,
 * table (recent or ranking), kind, days, limit. The reply has one row per line, best first, in
 * the hi-score file's line format. The table stays loading until the reply is in, then is loaded,
 * or failed when the request fails.
 */
public class HiScoreUrlReader {
	private final URL url;
	private final HiScoreTable table;
	private final ResultListener listener;

	public HiScoreUrlReader(URL url, HiScoreTable table, ResultListener listener) {
		this.url = url;
		this.table = table;
		this.listener = listener;
	}

	public void run() {
		final Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("op", "scores");
		params.put("key", table.getFileKey());
		params.put("version", table.getVersion());
		params.put("table", table.isRanking() ? "ranking" : "recent");
		params.put("kind", String.valueOf(table.getKind()));
		params.put("days", String.valueOf(table.getDays()));
		params.put("limit", String.valueOf(table.getLimit()));
		WebRequest.start("HiScoreUrlReader", listener, new WebRequest.Task() {
			public String run() throws Exception {
				try {
					String reply = WebRequest.send(url, params, false, listener);
					List<ScoreEntry> entries = HiScoreFileReader.readEntries(new BufferedReader(new StringReader(reply)));
					table.setEntries(entries);
					return entries.size() + " entries";
				} catch (Exception ex) {
					table.markLoadFailed();
					Logger.warn("HiScoreUrlReader", "Unable to load " + table.getName() + ": " + ex);
					throw ex;
				}
			}
		});
	}
}
