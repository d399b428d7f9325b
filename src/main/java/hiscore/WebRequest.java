package hiscore;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import model.PlayerProfile;

/**
 * Plain-text requests to the hi-score server: form fields sent by POST (or in the query by GET),
 * the reply read as UTF-8 text. Requests run on a background thread and the listener is told on
 * the main thread.
 */
class WebRequest {
	static final int TIMEOUT_MILLIS = 15000;

	interface Task {
		String run() throws Exception;
	}

	static void addProfile(Map<String, String> params, PlayerProfile profile) {
		params.put("id", String.valueOf(profile.getId()));
		params.put("name", profile.getName());
	}

	/** Sends the fields and returns the reply; any answer but 200 is an IOException. */
	static String send(URL url, Map<String, String> params, boolean post, ResultListener listener) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		URL target = post ? url : new URL(url + (url.getQuery() == null ? "?" : "&") + form);
		HttpURLConnection con = (HttpURLConnection) target.openConnection();
		try {
			con.setConnectTimeout(TIMEOUT_MILLIS);
			con.setReadTimeout(TIMEOUT_MILLIS);
			if (post) {
				byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = con.getOutputStream();
				os.write(body);
				os.close();
			}
			int code = con.getResponseCode();
			InputStream is = code == 200 ? con.getInputStream() : con.getErrorStream();
			String reply = is == null ? "" : readText(is);
			deliverMessage(listener, "HTTP " + code + " from " + url.getHost());
			if (code != 200) throw new IOException("HTTP " + code + ": " + reply.trim());
			return reply;
		} finally {
			con.disconnect();
		}
	}

	static String readText(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
			return out.toString("UTF-8");
		} finally {
			is.close();
		}
	}

	/** Runs the task on a background thread; its reply or error goes to the listener. */
	static void start(String name, final ResultListener listener, final Task task) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					final String result = task.run();
					post(new Runnable() {
						public void run() {
							if (listener != null) listener.onComplete(result);
						}
					});
				} catch (final Exception ex) {
					post(new Runnable() {
						public void run() {
							if (listener != null) listener.onError(ex);
						}
					});
				}
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
	}

	private static void deliverMessage(final ResultListener listener, final String message) {
		if (listener == null) return;
		post(new Runnable() {
			public void run() {
				listener.onMessage(message);
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
