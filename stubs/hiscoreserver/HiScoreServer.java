// Stand-in for the game's hi-score server (https://hiscores.example/ and the secure server
// https://games.example/): keeps submitted scores and saved player records in memory, answers
// table requests from them and property requests from server.properties. Plain-text protocol as
// the app's hiscore classes speak it (see hiscore.HiScoreUrlReader and neighbours).
// Start (from the project root, after mvn compile): java -cp target/classes hiscoreserver.HiScoreServer
// (binds 127.0.0.1:443, needs root; keystore target/certs/server.p12 made by scripts/make-certs.sh).
// Tests call HiScoreServer.start() / stop(), which run it in a JVM of its own.
package hiscoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HiScoreServer {
	public static final int PORT = 443;
	private static final long DAY = 24L * 3600 * 1000;
	private static Process process;
	private static boolean hooked;

	/** A submitted score (kind 0 single player, 1 against the computer). */
	static class Score {
		String key, name, user;
		long id, date;
		int score, correct, kind;
	}

	/** A player's saved records. */
	static class Record {
		String key, name;
		long id, date;
		Properties props = new Properties();
	}

	private final Properties settings = new Properties();
	private final List<Score> scores = new ArrayList<Score>();
	private final Map<String, Record> records = new HashMap<String, Record>();

	public HiScoreServer(int port, File keystore, char[] password, File settingsFile) throws Exception {
		try (InputStream in = new FileInputStream(settingsFile)) {
			settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Runs the server in this JVM on 127.0.0.1:443, with the settings of system properties
	 * hiscore.keystore (default target/certs/server.p12, made by scripts/make-certs.sh when
	 * missing) and hiscore.settings (default stubs/hiscoreserver/server.properties).
	 */
	public static void main(String[] args) throws Exception {
		File keystore = new File(System.getProperty("hiscore.keystore", "target/certs/server.p12"));
		if (!keystore.exists()) {
			Process p = new ProcessBuilder("sh", "scripts/make-certs.sh", keystore.getParent()).inheritIO().start();
			if (p.waitFor() != 0) throw new IOException("scripts/make-certs.sh failed");
		}
		File settingsFile = new File(System.getProperty("hiscore.settings", "stubs/hiscoreserver/server.properties"));
		new HiScoreServer(PORT, keystore, "changeit".toCharArray(), settingsFile);
		System.out.println("Hi-score server stand-in on https://127.0.0.1:" + PORT + "/");
	}

	/**
	 * For tests: starts the server in a JVM of its own (class path target/classes, or system
	 * property hiscore.classpath), unless one already answers, and waits until it does. Its own
	 * JVM keeps the server's TLS apart from the security providers of the test's Android runtime.
	 */
	public static synchronized void start() throws Exception {
		if (answers()) return;
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "-cp", System.getProperty("hiscore.classpath", "target/classes"),
				HiScoreServer.class.getName()).inheritIO().start();
		if (!hooked) Runtime.getRuntime().addShutdownHook(new Thread(HiScoreServer::stop));
		hooked = true;
		for (int i = 0; !answers(); i++) { // counted: test runtimes may hold the clock
			if (!process.isAlive() || i > 300) throw new IOException("hi-score server did not start");
			Thread.sleep(100);
		}
	}

	/** Stops the server that start() started. */
	public static synchronized void stop() {
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			process = null;
		}
	}

	private static boolean answers() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", PORT), 1000);
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String reply;
		try {
			Map<String, String> f = parseForm(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				f.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			String op = f.getOrDefault("op", "");
			if (op.equals("scores")) reply = scores(f);
			else if (op.equals("submit")) reply = submit(f);
			else if (op.equals("props")) reply = props(f);
			else if (op.equals("saveprops")) reply = saveProps(f);
			else {
				code = 400;
				reply = "ERROR unknown op '" + op + "'\n";
			}
		} catch (RuntimeException e) {
			code = 400;
			reply = "ERROR " + e + "\n";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty()) return map;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String need(Map<String, String> f, String name) {
		String v = f.get(name);
		if (v == null) throw new IllegalArgumentException("missing " + name);
		return v;
	}

	private synchronized String submit(Map<String, String> f) {
		Score s = new Score();
		s.key = need(f, "key");
		s.id = Long.parseLong(need(f, "id"));
		s.name = need(f, "name");
		s.score = Integer.parseInt(need(f, "score"));
		s.correct = Integer.parseInt(f.getOrDefault("correct", "0"));
		s.kind = Integer.parseInt(need(f, "kind"));
		s.user = f.getOrDefault("user", "");
		s.date = System.currentTimeMillis();
		scores.add(s);
		return "OK\n";
	}

	/** Recent best score of each player of one kind, or the ranking of players by rating. */
	private synchronized String scores(Map<String, String> f) {
		String key = need(f, "key");
		long since = System.currentTimeMillis() - Integer.parseInt(f.getOrDefault("days", "90")) * DAY;
		int limit = Integer.parseInt(f.getOrDefault("limit", "30"));
		Map<Long, Score> best = new LinkedHashMap<Long, Score>();
		if ("ranking".equals(f.get("table"))) {
			// ranking keys are the records' key with "_rank" added
			String base = key.endsWith("_rank") ? key.substring(0, key.length() - 5) : key;
			for (Record r : records.values()) {
				String rating = r.props.getProperty("user.ratingmod", r.props.getProperty("user.rating"));
				if (!r.key.equals(base) || r.date < since || rating == null) continue;
				Score s = new Score();
				s.id = r.id;
				s.name = r.name;
				s.date = r.date;
				s.score = Integer.parseInt(rating.trim());
				s.correct = Integer.parseInt(r.props.getProperty("user.pld", "0").trim());
				s.kind = 2;
				s.user = r.props.getProperty("user.stars", "");
				best.put(s.id, s);
			}
		} else {
			int kind = Integer.parseInt(need(f, "kind"));
			for (Score s : scores) {
				if (!s.key.equals(key) || s.kind != kind || s.date < since) continue;
				Score b = best.get(s.id);
				if (b == null || BEST_FIRST.compare(s, b) < 0) best.put(s.id, s);
			}
		}
		List<Score> list = new ArrayList<Score>(best.values());
		list.sort(BEST_FIRST);
		StringBuilder sb = new StringBuilder();
		for (Score s : list.subList(0, Math.min(limit, list.size()))) {
			sb.append(s.date).append('\t').append(s.score).append('\t').append(s.correct).append('\t')
					.append(s.kind).append('\t').append(s.id).append('\t').append(clean(s.name)).append('\t')
					.append(clean(s.user)).append('\n');
		}
		return sb.toString();
	}

	private static final Comparator<Score> BEST_FIRST = Comparator.<Score>comparingInt(s -> -s.score)
			.thenComparingInt(s -> -s.correct).thenComparingLong(s -> s.date);

	private static String clean(String text) {
		return text == null ? "" : text.replaceAll("[\t\r\n]", " ");
	}

	/** The settings, plus on first use (player given) the records held for that player. */
	private synchronized String props(Map<String, String> f) {
		Properties out = new Properties();
		out.putAll(settings);
		String id = f.get("id");
		Record r = id == null ? null : records.get(need(f, "key") + "/" + id);
		if (r != null) {
			for (String name : r.props.stringPropertyNames()) {
				if (name.startsWith("user.")) out.setProperty(name, r.props.getProperty(name));
			}
		}
		StringWriter w = new StringWriter();
		try {
			out.store(w, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		String text = w.toString();
		return text.substring(text.indexOf('\n') + 1); // without the date comment
	}

	private synchronized String saveProps(Map<String, String> f) {
		Record r = new Record();
		r.key = need(f, "key");
		r.id = Long.parseLong(need(f, "id"));
		r.name = need(f, "name");
		r.date = System.currentTimeMillis();
		for (Map.Entry<String, String> e : f.entrySet()) {
			if (e.getKey().startsWith("p.")) r.props.setProperty(e.getKey().substring(2), e.getValue());
		}
		records.put(r.key + "/" + r.id, r);
		return "OK " + r.props.size() + " properties\n";
	}
}
