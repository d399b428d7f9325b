package hiscore;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import model.PlayerProfile;

/**
 * Saves the player's records on the server on a background thread. Request fields:
 * op=saveprops, key, version, id, name, and each property as p.&lt;name&gt;; sent by POST when
 * setPost(true), else in the query.
 */
public class PropertiesUrlSaver {
	private final URL url;
	private final String key;
	private final String version;
	private final ResultListener listener;
	private boolean post = false;

	public PropertiesUrlSaver(URL url, String key, String version, ResultListener listener) {
		this.url = url;
		this.key = key;
		this.version = version;
		this.listener = listener;
	}

	public void setPost(boolean post) {
		this.post = post;
	}

	public void save(PlayerProfile profile, Properties properties) {
		final Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("op", "saveprops");
		params.put("key", key);
		params.put("version", version);
		WebRequest.addProfile(params, profile);
		for (String name : properties.stringPropertyNames()) {
			params.put("p." + name, properties.getProperty(name));
		}
		final boolean usePost = post;
		WebRequest.start("PropertiesUrlSaver", listener, new WebRequest.Task() {
			public String run() throws Exception {
				return WebRequest.send(url, params, usePost, listener);
			}
		});
	}
}
