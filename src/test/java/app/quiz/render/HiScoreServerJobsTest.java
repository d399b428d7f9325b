/*
 * Runs the hi-score and records flows end to end through MainActivity and its HiScoreHandler,
 * against a HiScoreServer started once for the class. The flows covered are submitting a score,
 * fetching server properties, saving records to the ranking table and restoring them after the
 * records are cleared, showing the profile, and failing to load with the server down. Background
 * jobs are awaited by polling: await idles the main looper and then checks a condition. Table
 * status goes from 1 while loading to 2 when loaded, or to 3 on failure. The last test stops the
 * server and restarts it in finally, so the shared server stays up for the other tests.
 */
package app.quiz.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melmerel.quiz.HiScoresView;
import com.melmerel.quiz.MainActivity;
import com.melmerel.quiz.R;
import com.melmerel.quiz.TestHost;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import hiscoreserver.HiScoreServer;
import model.HiScoreTable;
import model.PropertyStore;
import model.ScoreEntry;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The hi-score and records jobs, through MainActivity and HiScoreHandler, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HiScoreServerJobsTest {
	/**
	 * Kept so tearDown can pause, stop and destroy the activity; one test replaces it with a
	 * second activity, which is then the one torn down.
	 */
	private ActivityController<MainActivity> controller;

	@BeforeClass
	public static void startServer() throws Exception {
		HiScoreServer.start();
	}

	@AfterClass
	public static void stopServer() {
		HiScoreServer.stop();
	}

	@After
	public void tearDown() {
		if (controller != null) controller.pause().stop().destroy();
	}

	/**
	 * Polls 300 times with 50 ms sleeps; the looper is idled before each check so that main-thread
	 * callbacks posted by background jobs have run. A timeout throws an AssertionError carrying
	 * the label.
	 */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) { // up to 15 s
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * TestHost.prepare runs before the activity is built, and settle runs after sound is turned
	 * off.
	 */
	private MainActivity start() {
		TestHost.prepare();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		activity.getSettings().setSoundEnabled(false); // no sounds in tests
		TestHost.settle(activity);
		return activity;
	}

	/**
	 * Scans table 1 of the given table from rank 1 through its entry count and returns the entry
	 * with the avatar id, or null.
	 */
	private static ScoreEntry find(HiScoreTable table, long id) {
		for (ScoreEntry e : table.getEntries(1, table.getEntryCount(1))) {
			if (e.getAvatarId() == id) return e;
		}
		return null;
	}

	@Test
	public void submittedScoreReachesServerTableAndHiScoresScreen() throws Exception {
		final MainActivity activity = start();
		final HiScoreHandler handler = activity.getHiScoreHandler();
		activity.showHiScores();
		TestHost.settle(activity);
		View hall = activity.findViewById(R.id.HallOfFameView);
		final HiScoresView hiView = (HiScoresView) hall.findViewById(R.id.HiScoresView);
		hall.findViewById(R.id.button_hi_single).performClick();
		// The single-player button selects table 1, which is then loaded from the server.
		assertEquals(1, hiView.getCurrentHiSelected());
		await("table 1 loaded", () -> handler.getTable(1).getStatus() == 2);

		// the submit dialog's path: kept on the device and sent to the server
		long id = activity.getPlayerProfile().getId();
		// Saves a score of 4321 at level 13, which the reloaded entry must show.
		handler.saveScore(activity.getPlayerProfile(), 4321, 13, null, 0, true);
		// The submit ends with table 1 marked stale, which is what makes the next click reload it.
		await("submit completed", () -> handler.getTable(1).isStale());

		hall.findViewById(R.id.button_hi_single).performClick();
		await("table 1 reloaded", () -> handler.getTable(1).getStatus() == 2);
		ScoreEntry entry = find(handler.getTable(1), id);
		assertNotNull(entry);
		assertEquals(4321, entry.getScore());
		assertEquals(13, entry.getLevel());
		assertEquals(activity.getPlayerProfile().getName(), entry.getName());

		hall.findViewById(R.id.button_hi_user).performClick();
		// Table 0 is already loaded without an await, holding the same score as the server table.
		assertEquals(2, handler.getTable(0).getStatus());
		assertEquals(4321, handler.getTable(0).getEntries(1, 1)[0].getScore());
	}

	@Test
	public void fetchedPropertiesReachApplyServerProperties() throws Exception {
		final MainActivity activity = start();
		// Properties come from the server in the background, so they are null until the fetch is
		// applied.
		await("properties", () -> activity.getProperties() != null);
		Properties props = activity.getProperties();
		assertEquals("localhost", props.getProperty("mpf.h"));
		assertEquals("5222", props.getProperty("mpf.p"));
		assertEquals("{0}", props.getProperty("mpf.u"));
		assertEquals("https://games.example/", activity.getSecureServer());
		assertTrue(activity.getRecentChanges().startsWith("1.0:"));
	}

	@Test
	public void savedPropertiesReachServerAndRanking() throws Exception {
		final MainActivity activity = start();
		final HiScoreHandler handler = activity.getHiScoreHandler();
		handler.loadTable(3);
		await("ranking loaded", () -> handler.getTable(3).getStatus() == 2);

		// an online game won: MultiplayerResultHandler records it and saves it to the server
		activity.postMultiplayerResult(6, 2, 1, 4, 1500, 1500, 77L);
		await("records saved", () -> handler.getTable(3).isStale());
		PropertyStore store = activity.getGameRecords().getStore();
		// The ranking entry's score must equal the stored user.ratingmod, and its nickname the
		// stored user.stars value.
		int ratingmod = store.getInt("user.ratingmod", 0);

		handler.loadTable(3);
		await("ranking reloaded", () -> handler.getTable(3).getStatus() == 2);
		ScoreEntry entry = find(handler.getTable(3), activity.getPlayerProfile().getId());
		assertNotNull(entry);
		assertEquals(ratingmod, entry.getScore());
		assertEquals(store.getValue("user.stars"), entry.getNickname());

		// the same player without records (a fresh install) gets them back on first use
		controller.pause().stop(); // saves the player's id
		// Clearing the userProperties preferences removes the records, so the new activity can
		// only get user.won back from the server.
		activity.getSharedPreferences("userProperties", 0).edit().clear().commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity second = controller.get();
		await("records restored", () -> second.getProperties() != null);
		assertEquals("1", second.getGameRecords().getStore().getValue("user.won"));
	}

	@Test
	public void profileShowsStoredRecordsAndAchievements() throws Exception {
		// Written before the activity starts, so the profile screen reads these stored values.
		RuntimeEnvironment.getApplication().getSharedPreferences("userProperties", 0).edit()
				.putString("user.pld", "7").putString("user.won", "4").putString("user.drawn", "1")
				.putString("user.stars", "3").putString("user.STAR.3", "2024-05-01")
				.putString("user.COMP_SKILL.2", "12").commit();
		MainActivity activity = start();
		activity.showProfile();
		TestHost.settle(activity);

		assertEquals("Played 7\nWon 4  Drawn 1",
				((TextView) activity.findViewById(R.id.profile_stats)).getText().toString());
		assertEquals("Current\nRating", ((TextView) activity.findViewById(R.id.profile_stars_text)).getText().toString());
		TableLayout grid = (TableLayout) activity.findViewById(R.id.achieve_table);
		// The last row of the achievements grid holds two cells, and a click on the second opens
		// its dialog.
		TableRow row = (TableRow) grid.getChildAt(grid.getChildCount() - 1);
		assertEquals(2, row.getChildCount());

		row.getChildAt(1).performClick(); // COMP_SKILL_2 comes after STAR_3
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				"Beaten computer at skill 2\nBest Score Achieved: 12"));
	}

	/**
	 * Depth-first search of the view tree for a TextView whose text matches exactly.
	 */
	private static boolean findText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (findText(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	@Test
	public void tableFailsToLoadWithServerDownAndNoLocalFile() throws Exception {
		final MainActivity activity = start();
		final HiScoreHandler handler = activity.getHiScoreHandler();
		// With its file deleted, table 0 fails at once with status 3, without any server call.
		activity.deleteFile("quiz_a_1");
		handler.loadTable(0);
		assertEquals(3, handler.getTable(0).getStatus());

		HiScoreServer.stop();
		// A port that takes the connection and never answers holds the request until it is closed,
		// so the loading state is seen before the failure.
		try (ServerSocket silent = new ServerSocket()) {
			// Address reuse lets the socket bind the port that the stopped server has just
			// released.
			silent.setReuseAddress(true);
			silent.bind(new InetSocketAddress("127.0.0.1", HiScoreServer.PORT));
			handler.loadTable(2);
			// accept blocks until the handler connects, so the status read next is taken while the
			// request is still open.
			Socket pending = silent.accept();
			assertEquals(1, handler.getTable(2).getStatus()); // loading, off the UI thread
			// Closing the accepted connection without a reply makes the load fail: status 3, the
			// table marked stale and no entries.
			pending.close();
			await("load failed", () -> handler.getTable(2).getStatus() == 3);
			assertTrue(handler.getTable(2).isStale());
			assertFalse(handler.getTable(2).getEntryCount(1) > 0);
		} finally {
			HiScoreServer.start();
		}
	}
}
