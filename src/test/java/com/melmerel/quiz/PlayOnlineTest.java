/*
 * Drives MainActivity's Play Online screen and the MultiplayerService it uses. Where a real match
 * is needed, the tests use an XMPP server on localhost:5222 and a second LobbyClient, whose
 * Opponent listener answers every user prompt on a new thread. start() stores a username if one is
 * given, builds and settles the activity, then applies properties read from the stub file, each
 * call with a new lobby room name. await() pumps the main looper while network threads work, so
 * their posted callbacks run. Other tests set the service state by reflection to check the
 * buttons, chat through a raw Smack connection, advance the clock to test wake locks, and send
 * calls through LobbyDispatcher from a thread without a looper.
 */
package com.melmerel.quiz;

import static app.lobby.LobbyClient.ConnectionState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import com.melmerel.mpserver.MultiplayerService;

import app.lobby.GameListener;
import app.lobby.LobbyClient;
import app.lobby.OnlinePlayer;
import app.lobby.PasswordHasher;
import dispatch.LobbyDispatcher;

/**
 * Play Online as the host runs it: the server's properties arrive, MainActivity binds
 * MultiplayerService, the user presses Connect and Accept. The full run needs the prosody of
 * scripts/start-prosody.sh; the opponent is a second LobbyClient whose user says yes at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayOnlineTest {

	/**
	 * Set by start(); the tests that build only the service leave it null.
	 */
	private MainActivity activity;
	/**
	 * Set through TestHost.prepare() in start(), or built directly by tests that need no activity.
	 */
	private MultiplayerService service;

	/**
	 * Runs the tasks waiting on the paused main looper, where listener callbacks and UI updates
	 * posted by the app are handled.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds. */
	private static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock time because the work being awaited runs on real threads.
		// Each 50 ms pass also idles the looper so their callbacks can run. Past the deadline the
		// assert fails with a message naming what was awaited.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
	}

	private static Properties serverProperties() throws Exception {
		Properties props = new Properties();
		try (FileReader in = new FileReader("stubs/hiscoreserver/server.properties")) {
			props.load(in);
		}
		// a lobby of this run's own
		props.setProperty("mpf.r", "quiz" + System.nanoTime());
		return props;
	}

	private void start(String name, Properties props) {
		Application app = RuntimeEnvironment.getApplication();
		// A null name leaves preferences untouched, which the settings test uses to reach the name
		// prompt. commit() writes synchronously, so the activity created next sees the name and
		// deviceId.
		if (name != null)
			app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
					.putString("username", name).putLong("deviceId", 42L).commit();
		// The first settle lets startup finish before the properties are applied directly rather
		// than fetched, so these tests do not need the hi-score server. The second settle lays out
		// the Play Online screen.
		service = TestHost.prepare();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHost.settle(activity);
		activity.applyServerProperties(props);
		activity.showPlayOnline();
		TestHost.settle(activity);
	}

	private void click(int id) {
		// performClick returns false when no click listener ran, so the assert catches a view
		// without a handler. idle() then runs whatever the click posted.
		assertTrue(activity.findViewById(id).performClick());
		idle();
	}

	/**
	 * Encodes Connect, Disconnect and Accept, in that order, as 1 for enabled and 0 for disabled.
	 * For example "100" means only Connect is enabled, and "011" means Disconnect and Accept are.
	 */
	private String enabledButtons() {
		String s = "";
		for (int id : new int[] { R.id.button_connect, R.id.button_disconnect, R.id.button_accept })
			s += activity.findViewById(id).isEnabled() ? "1" : "0";
		return s;
	}

	private Notification notice() {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification currently posted under the id R.string.multiplayer_service, the
		// id the service notifications are checked under.
		return shadowOf(nm).getNotification(R.string.multiplayer_service);
	}

	private static String text(Notification n) {
		// String.valueOf turns a missing text into "null" instead of throwing, so a mismatch fails
		// as a readable assertion.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The opponent's user, who accepts every step at once. */
	static class Opponent implements GameListener {
		/**
		 * Assigned after construction because the LobbyClient constructor takes this listener;
		 * onStateChanged uses it only once callbacks begin.
		 */
		LobbyClient client;
		final List<String> gameMessages = new ArrayList<String>();
		/**
		 * volatile because the client calls back on its own threads while the test polls from the
		 * main thread.
		 */
		volatile boolean left;
		volatile LobbyClient.ConnectionState state;

		public void onStateChanged(final LobbyClient.ConnectionState s) {
			state = s;
			// Only the three prompt states get an answer. Each answer runs on a fresh thread, so
			// the client call is not made from inside the client's own notification.
			if (s == WAITING_FOR_USER_PROPOSE || s == WAITING_FOR_USER_ACCEPT || s == WAITING_FOR_USER_CONFIRM)
				new Thread(() -> {
					if (s == WAITING_FOR_USER_PROPOSE) client.sendPropose();
					else if (s == WAITING_FOR_USER_ACCEPT) client.accept();
					else client.joinGameRoom();
				}).start();
		}
		public void onOpponentLeft() { left = true; }
		/**
		 * Synchronized on the Opponent, the same lock the test takes with synchronized (opp) when
		 * it reads the list.
		 */
		public synchronized void onGameMessage(String m) { gameMessages.add(m); }
		public void onChatMessage(String m) { }
		public void onNegotiationFailed(LobbyClient.ConnectionState s, boolean r) { }
		public void onGameStarted(OnlinePlayer[] p, String seed) { }
		public void onError(Exception e) { e.printStackTrace(); }
	}

	/**
	 * Needs the local XMPP server. The finally block disconnects both clients even when an
	 * assertion fails, so neither stays in the room.
	 */
	@Test
	public void connectMatchPlayAndRecordAgainstTheServer() throws Exception {
		Properties props = serverProperties();
		start("Anna", props);
		assertEquals("100", enabledButtons());
		click(R.id.button_connect);
		// While connecting, the service runs in the foreground, and its notification carries the
		// connecting text.
		assertEquals(activity.getString(R.string.multiplayer_connecting),
				text(shadowOf(service).getLastForegroundNotification()));

		Opponent opp = new Opponent();
		opp.client = new LobbyClient(opp, "localhost", 5222, "localhost", "conference.localhost");
		// The mpf.u pattern is formatted with "quiz" as its argument to give the login.
		// PasswordHasher then derives the password from that login and the same word.
		String login = java.text.MessageFormat.format(props.getProperty("mpf.u"), "quiz");
		// ordered after the local player, so the app chooses and proposes
		opp.client.connectInBackground(login, PasswordHasher.hash(login, "quiz"),
				new OnlinePlayer(Long.MAX_VALUE, "Bob", 2, 1480, null, "1.12"), props.getProperty("mpf.r"), 2);
		try {
			// 40 s of real time covers login, joining the room and the match itself.
			await("the app to find Bob", 40000, () -> service.getConnectionState() == WAITING_FOR_USER_PROPOSE);
			assertEquals("Found opponent Bob. Play?", text(notice()));
			assertNotNull("the chosen sound", notice().sound);
			// Tapping the notification must lead to an intent whose action is the package name
			// followed by .PROPOSE.
			assertEquals(activity.getPackageName() + ".PROPOSE",
					shadowOf(notice().contentIntent).getSavedIntent().getAction());
			// "011" is the same expectation the settings test sets for WAITING_FOR_USER_PROPOSE.
			await("Accept to be enabled", 2000, () -> enabledButtons().equals("011"));

			// the user accepts; Bob accepts, the app opens the game room, both start
			click(R.id.button_accept);
			await("the game to start", 25000, () -> activity.getGameToken() != null && opp.client.isPlaying());
			assertEquals(PLAYING, service.getConnectionState());
			assertTrue(service.isConnected());
			assertEquals("1.0", activity.getGameToken());
			assertEquals("Anna", app.quiz.Player.findHumanLocal(activity.getPlayers()).getName());
			assertEquals("Bob", app.quiz.Player.findHumanRemote(activity.getPlayers()).getName());
			assertEquals("Game in progress", text(notice()));

			// one game message each way, through the outgoing queue and the service
			Method send = app.quiz.GameProtocol.class.getDeclaredMethod("sendMessage", String.class);
			send.setAccessible(true);
			send.invoke(activity.getGameProtocol(), "START_TURN\t0");
			Thread.sleep(200);
			assertTrue(activity.sendPendingMessage());
			// Uses the opp lock because onGameMessage fills the list on the client's thread.
			await("Bob to get it", 5000, () -> { synchronized (opp) { return opp.gameMessages.contains("START_TURN\t0"); } });
			opp.client.sendGameMessage("ACK");
			Field inbound = app.quiz.GameProtocol.class.getDeclaredField("inbound");
			inbound.setAccessible(true);
			// inbound is private, so the test reaches the queue by reflection. Storing each poll
			// in got[0] inside the lambda keeps the message that ended the wait for the assertion.
			app.quiz.MessageQueue queue = (app.quiz.MessageQueue) inbound.get(activity.getGameProtocol());
			String[] got = new String[1];
			await("the app to get Bob's", 5000, () -> (got[0] = queue.poll()) != null);
			assertEquals("ACK", got[0]);

			// the game ends 5:3 for Anna
			activity.postMultiplayerResult(5, 3, 4, 2, 1500, 1480, Long.MAX_VALUE);
			// Recording the result is posted, so the looper is idled before the store is read. The
			// store must then show one game played, one won, and a rating above 1500.
			idle();
			model.PropertyStore store = activity.getGameRecords().getStore();
			assertEquals(1, store.getInt("user.pld", 0));
			assertEquals(1, store.getInt("user.won", 0));
			assertTrue(store.getInt("user.rating", 0) > 1500);

			// Disconnect leaves the room: Bob hears his opponent left
			click(R.id.button_disconnect);
			// The service state changes at once on click, while the opponent learns of it over the
			// network and so has to be awaited.
			assertEquals(DISCONNECTED, service.getConnectionState());
			await("Bob to see Anna leave", 5000, () -> opp.left);
		} finally {
			opp.client.disconnect();
			service.disconnect();
		}
	}

	@Test
	public void buttonsFollowTheStateAndTheServerSettings() throws Exception {
		Properties props = serverProperties();
		props.setProperty("mpf.i", "EXPIRED");
		// No username is stored, so Connect prompts for one instead of connecting, and the state
		// stays DISCONNECTED.
		start(null, props);
		// Connect without a name asks for one first
		click(R.id.button_connect);
		assertEquals(DISCONNECTED, service.getConnectionState());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// the expiry check stays in force
		click(R.id.play_online_status);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Setting connectionState by reflection and refreshing the view checks every state without
		// any network.
		Field state = MultiplayerService.class.getDeclaredField("connectionState");
		state.setAccessible(true);
		PlayOnlineView view = (PlayOnlineView) activity.findViewById(R.id.PlayOnlineView);
		// Each pair is a state and the enabledButtons() string expected for it. For example,
		// WAITING_FOR_ACCEPT gives "010": only Disconnect is enabled.
		Object[][] cases = { { DISCONNECTED, "100" }, { CONNECTING, "000" }, { WAITING_FOR_OPPONENT, "010" },
				{ WAITING_FOR_USER_PROPOSE, "011" }, { WAITING_FOR_USER_ACCEPT, "011" },
				{ WAITING_FOR_ACCEPT, "010" }, { WAITING_FOR_START, "000" } };
		for (Object[] c : cases) {
			state.set(service, c[0]);
			view.requestRefresh();
			idle();
			// The state's name is the assertion message, so a failure names the case.
			assertEquals(c[0].toString(), c[1], enabledButtons());
		}
		// mpf.0 (the server's "closed" notice) disables Connect and is shown
		props.setProperty("mpf.0", "Closed for maintenance");
		// DISCONNECTED is the state in which Connect is otherwise enabled ("100" above), so "000"
		// shows that mpf.0 alone disabled it.
		state.set(service, DISCONNECTED);
		activity.applyServerProperties(props);
		idle();
		assertEquals("000", enabledButtons());
		assertEquals("Status: Closed for maintenance",
				((TextView) activity.findViewById(R.id.play_online_status_text)).getText().toString());
	}

	@Test
	public void aChatOpenedInTheFirstSecondsInTheLobbyIsAnsweredOnIt() throws Exception {
		Properties props = serverProperties();
		String lobby = props.getProperty("mpf.r") + "@conference.localhost";
		String login = java.text.MessageFormat.format(props.getProperty("mpf.u"), "quiz");
		String password = PasswordHasher.hash(login, "quiz");
		// A raw Smack connection logs in with the same login under resource "cy" and joins the
		// lobby room under its own nickname. From there it can open a private chat to the lobby
		// client's room occupant.
		XMPPTCPConnection cy = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost("localhost")
				.setPort(5222).setServiceName("localhost").setUsernameAndPassword(login, password).build());
		Opponent bob = new Opponent();
		bob.client = new LobbyClient(bob, "localhost", 5222, "localhost", "conference.localhost");
		OnlinePlayer bobPlayer = new OnlinePlayer(Long.MAX_VALUE, "Bob", 2, 1480, null, "1.12");
		try {
			cy.connect();
			cy.login(login, password, "cy");
			MultiUserChatManager.getInstanceFor(cy).getMultiUserChat(lobby)
					.join(new OnlinePlayer(1L, "Cy", 2, 1500, null, "1.12").getNickname());
			bob.client.connectInBackground(login, password, bobPlayer, props.getProperty("mpf.r"), 2);
			// The chat is opened only once the client is waiting in the lobby.
			await("Bob in the lobby", 20000, () -> bob.state == WAITING_FOR_OPPONENT);
			List<String> got = new ArrayList<String>();
			// The address is the room followed by the occupant's nickname. Replies are added under
			// the got lock because Smack delivers them on its own thread.
			Chat chat = ChatManager.getInstanceFor(cy).createChat(lobby + "/" + bobPlayer.getNickname(),
					(c, m) -> { synchronized (got) { got.add(m.getBody()); } });
			// Bob takes the chat; his lobby loop passes once before its 6 s are up, then the QUERY comes
			chat.sendMessage("CHAT hello");
			Thread.sleep(6000);
			chat.sendMessage("CONTROL QUERY seed");
			await("Bob's answer", 5000, () -> { synchronized (got) { return got.contains("CONTROL AVAILABLE"); } });
			// The client must answer AVAILABLE and move to WAITING_FOR_PROPOSE. Its private
			// workerThread, read by reflection, must still be running afterwards.
			assertEquals(WAITING_FOR_PROPOSE, bob.state);
			Field worker = LobbyClient.class.getDeclaredField("workerThread");
			worker.setAccessible(true);
			assertTrue("Bob's lobby loop runs on", ((Thread) worker.get(bob.client)).isAlive());
		} finally {
			bob.client.disconnect();
			cy.disconnect();
		}
	}

	@Test
	public void waitingAgainTakesANewWakeLockAfterTheLastTimedOut() {
		service = Robolectric.buildService(MultiplayerService.class).create().get();
		service.onStateChanged(WAITING_FOR_OPPONENT);
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		// 11 × 60 × 1000 ms is 660,000 ms of clock. After that the first lock must no longer be
		// held, so its hold ended within that time.
		TestHost.idle(11 * 60 * 1000);
		assertFalse(first.isHeld());
		service.onStateChanged(DISCONNECTED);
		// Going through DISCONNECTED and back into WAITING_FOR_OPPONENT must leave the newest wake
		// lock held.
		service.onStateChanged(WAITING_FOR_OPPONENT);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** What the activity hears, and on which thread. */
	static class Heard implements lobby.GameListener {
		final List<String> calls = new ArrayList<String>();
		boolean offMain;
		private void add(String s) {
			// |= keeps the flag once it is set, so a single call off the main looper is enough to
			// fail the check.
			offMain |= Looper.myLooper() != Looper.getMainLooper();
			calls.add(s);
		}
		public void onStateChanged(LobbyClient.ConnectionState s) { add("state " + s); }
		public void onNegotiationFailed(LobbyClient.ConnectionState s, boolean active) { add("pending " + s + " " + active); }
		public void onGameStart(OnlinePlayer[] p, String token) { add("start " + p.length + " " + token); }
		public void onChatMessage(String m) { add("chat " + m); }
		public void onError(Exception e) { add("error " + e.getMessage()); }
		public void onOpponentLeft() { add("left"); }
		public void onGameMessage(String m) { add("game " + m); }
	}

	@Test
	public void dispatcherHandsCallsToTheMainThreadAndDisconnectsAfterIgnoredChallenges() throws Exception {
		service = Robolectric.buildService(MultiplayerService.class).create().get();
		final LobbyDispatcher dispatcher = new LobbyDispatcher(service);
		Heard heard = new Heard();
		dispatcher.setListener(heard);
		// All seven calls come from a plain thread that has no looper. It is joined before any
		// assertion, so every call has been made by then.
		Thread lobby = new Thread(() -> {
			dispatcher.onStateChanged(WAITING_FOR_OPPONENT);
			dispatcher.onNegotiationFailed(WAITING_FOR_ACCEPT, true);
			dispatcher.onGameStarted(new OnlinePlayer[2], "seed");
			dispatcher.onChatMessage("hi");
			dispatcher.onGameMessage("ACK");
			dispatcher.onOpponentLeft();
			dispatcher.onError(new Exception("boom"));
		});
		lobby.start();
		lobby.join();
		// the service has the state at once, the activity once the main thread runs
		assertEquals(WAITING_FOR_OPPONENT, service.getConnectionState());
		assertTrue(heard.calls.isEmpty());
		idle();
		// The list must match the order of the calls, so the dispatcher must deliver them to the
		// main thread in sequence.
		assertEquals("[state WAITING_FOR_OPPONENT, pending WAITING_FOR_ACCEPT true, start 2 seed, chat hi,"
				+ " game ACK, left, error boom]", heard.calls.toString());
		assertFalse(heard.offMain);
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(service.getString(R.string.multiplayer_wait_available),
				text(shadowOf(nm).getNotification(R.string.multiplayer_service)));

		// Challenges the user let time out count, others do not; the third in a row disconnects
		// (after 4 s).
		dispatcher.onNegotiationFailed(WAITING_FOR_USER_PROPOSE, false);
		dispatcher.onNegotiationFailed(WAITING_FOR_CONFIRM, false);
		dispatcher.onNegotiationFailed(WAITING_FOR_USER_ACCEPT, true);
		dispatcher.onNegotiationFailed(WAITING_FOR_USER_ACCEPT, false);
		// Nothing is reporting after the first four calls, and the report starts only with the
		// fifth. So the third counted challenge arrives only with the fifth call.
		assertFalse(reporting());
		dispatcher.onNegotiationFailed(WAITING_FOR_USER_PROPOSE, false);
		assertTrue(reporting());
		// The disconnect comes after a delay, so it is awaited in real time, and the final notice
		// text after it.
		await("the service to disconnect", 6000, () -> service.getConnectionState() == DISCONNECTED);
		await("the notice", 1000, () -> text(shadowOf(nm).getNotification(R.string.multiplayer_service))
				.equals("Ignored 3 challenges, disconnected"));
	}

	/**
	 * Detects the pending disconnect by looking for a live thread named lobby-ignored among all
	 * the JVM's threads.
	 */
	private static boolean reporting() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("lobby-ignored"))
				return true;
		return false;
	}
}
