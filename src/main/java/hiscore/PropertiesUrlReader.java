package hiscore;

import java.io.StringReader;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import model.PlayerProfile;

/**
 * Fetches the server properties on a background thread into the given Properties. Request
 * fields: op=props, key, version, market, and the player's id and name when a profile is given
 * (first use: the server then adds the records it holds for that player as user.* keys). The reply
 * is in properties-file form, one key=value a line.
 */
public class PropertiesUrlReader {
	private final URL url;
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final Properties properties;
	private final ResultListener listener;

	public PropertiesUrlReader(URL url, String key, String version, String market, PlayerProfile profile,
			Properties properties, ResultListener listener) {
		this.url = url;
		this.properties = properties;
		this.listener = listener;
		params.put("op", "props");
		params.put("key", key);
		params.put("version", version);
		params.put("market", market);
		if (profile != null) WebRequest.addProfile(params, profile);
	}

	public void read() {
		WebRequest.start("PropertiesUrlReader", listener, new WebRequest.Task() {
			public String run() throws Exception {
				String reply = WebRequest.send(url, params, false, listener);
				properties.load(new StringReader(reply));
				return reply;
			}
		});
	}
}
