/*
 * Builds the submit request's form fields in insertion order from the fixed key and version plus
 * the per-call values, then sends them by POST on a background thread through WebRequest.start.
 * The listener hears the server's raw reply or the error.
 */
package hiscore;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import model.PlayerProfile;

/**
 * Sends a score to the server on a background thread. Request fields: op=submit, key, version,
 * id, name, score, correct, user, kind.
 */
public class HiScoreUrlSubmitter {
	private final URL url;
	private final String key;
	private final String version;
	private final ResultListener listener;

	public HiScoreUrlSubmitter(URL url, String key, String version, ResultListener listener) {
		this.url = url;
		this.key = key;
		this.version = version;
		this.listener = listener;
	}

	/**
	 * Each call fills a fresh map that only its own task reads, so a later submit cannot change
	 * fields still being sent; a null user is sent as an empty field by WebRequest.send.
	 */
	public void submit(PlayerProfile profile, int score, int correct, String user, int kind) {
		final Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("op", "submit");
		params.put("key", key);
		params.put("version", version);
		WebRequest.addProfile(params, profile);
		params.put("score", String.valueOf(score));
		params.put("correct", String.valueOf(correct));
		params.put("user", user);
		params.put("kind", String.valueOf(kind));
		WebRequest.start("HiScoreUrlSubmitter", listener, new WebRequest.Task() {
			public String run() throws Exception {
				return WebRequest.send(url, params, true, listener);
			}
		});
	}
}
