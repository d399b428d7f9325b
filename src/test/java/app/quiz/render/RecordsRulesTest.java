/*
 * Checks the records rules through the activity's UserPropertiesManager and its PropertyStore,
 * which are cleared before each test. The areas covered are rating arithmetic and what online,
 * competition and single-player results store, together with the achievement dialogs each result
 * shows. The tests also cover how a premature quit is applied after a restart, how hi-score lines
 * are written and read back into local and recent tables, and how swipes are detected. Dialog
 * counts are taken relative to the count at the start of each test.
 */
package app.quiz.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.melmerel.quiz.MainActivity;
import com.melmerel.quiz.SwipeDetector;

import hiscore.HiScoreFileReader;
import hiscore.HiScoreFileWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import model.HiScoreTable;
import model.PlayerProfile;
import model.PropertyStore;
import model.RatingCalculator;
import model.ScoreEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Rules of the records (ratings, stars, achievements, premature quit), hi-score files and swipes. */
@RunWith(RobolectricTestRunner.class)
public class RecordsRulesTest {
	private MainActivity activity;
	private UserPropertiesManager records;
	private PropertyStore store;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		records = activity.getGameRecords();
		// Each test starts from empty records, so counts and keys below come only from its own
		// calls.
		records.clearAll();
		store = records.getStore();
	}

	/**
	 * Idling first lets posted dialogs show before counting; ShadowDialog's list keeps growing
	 * over the test.
	 */
	private int dialogs() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getShownDialogs().size();
	}

	@Test
	public void onlineResultsUpdateRatingStarsAndAchievements() {
		// Outcome 2 is a win, 1 a draw and 0 a loss: 1500 beating 1900 gains 29, losing to an
		// equal loses 16, and drawing with an equal changes nothing.
		assertEquals(1529, new RatingCalculator(1500, 1900, 32).calculate(2));
		assertEquals(1484, new RatingCalculator(1500, 1500, 32).calculate(0));
		assertEquals(1500, new RatingCalculator(1500, 1500, 32).calculate(1));

		int shown = dialogs();
		// win at 1500 v 1500: rating 1516, after 1 game shown as 1516 - 37*16 = 924, 1 star
		assertEquals(2, records.recordGameResult(5, 3, 2, 4, 1500, 1500, 42L));
		assertEquals("1516", store.getValue("user.rating"));
		assertEquals("924", store.getValue("user.ratingmod"));
		assertEquals("1", store.getValue("user.stars"));
		assertEquals("42", store.getValue("user.lastoppid"));
		assertTrue(store.contains("user.STAR.1"));
		assertTrue(store.contains("user.BEST_BEATEN.4"));
		// Two dialogs are shown, one for the first star and one for beating skill 4.
		assertEquals(shown + 2, dialogs());

		// second win in a row: consecutive-wins achievement, the held ones not shown again
		records.recordGameResult(5, 3, 2, 4, 1516, 1500, 43L);
		assertTrue(store.contains("user.CONSEC_WINS.2"));
		// Only one new dialog appears, for the consecutive wins; the star and beaten achievements
		// are already held.
		assertEquals(shown + 3, dialogs());

		// a draw counts, a loss ends the streak; neither awards a win achievement
		assertEquals(1, records.recordGameResult(3, 3, 2, 7, 1600, 1600, 44L));
		assertEquals(0, records.recordGameResult(1, 3, 2, 7, 1600, 1600, 45L));
		assertEquals(4, store.getInt("user.pld", 0));
		assertEquals(2, store.getInt("user.won", 0));
		assertEquals(1, store.getInt("user.drawn", 0));
		assertEquals("0", store.getValue("user.wonconsec"));
		assertFalse(store.contains("user.BEST_BEATEN.7"));
	}

	@Test
	public void competitionAndSinglePlayerAchievements() {
		int shown = dialogs();
		// A score of 4 against 4 returns 1 and unlocks nothing; 7 returns 2 and stores 7 as the
		// best.
		assertEquals(1, records.recordCompetitionResult(4, 4, 2));
		assertFalse(store.getBoolean("user.COMP_SKILL.2"));
		assertEquals(2, records.recordCompetitionResult(7, 4, 2));
		assertEquals(2, records.recordCompetitionResult(5, 4, 2)); // lower score kept out
		assertEquals("7", store.getValue("user.COMP_SKILL.2"));
		assertEquals("-1", store.getValue("user.lastoutcome"));
		assertTrue(store.getBoolean("user.COMP_SKILL.2")); // unlocks the next skill
		assertEquals(shown + 1, dialogs()); // shown on the first win only
		assertEquals("Best Score Achieved: 7", records.getValue(app.quiz.Achievement.COMP_SKILL_2));

		// 12 correct answers grant the skipped level 10 as well
		assertTrue(records.awardSinglePlayer(900, 12));
		assertTrue(store.contains("user.SINGLE_PLR.10") && store.contains("user.SINGLE_PLR.12"));
		assertFalse(records.awardSinglePlayer(900, 13));
		// One dialog comes from the competition win and two from the single-player levels 10 and
		// 12.
		assertEquals(shown + 3, dialogs());
	}

	@Test
	public void prematureQuitCountsAsLossAfterRestart() {
		store.put("user.pld", "3", new java.util.Date(), false);
		// The saved state is applied after the restart as a loss at 1500 against 1500, the same
		// 1484 as the calculation above.
		records.savePrematureState(1500, 1500);
		records.saveProperties();

		UserPropertiesManager restarted = new UserPropertiesManager(activity);
		assertTrue(restarted.updateProfile());
		assertEquals("4", restarted.getStore().getValue("user.pld"));
		assertEquals("1484", restarted.getStore().getValue("user.rating"));
		assertNull(restarted.getStore().getValue("temp.rating"));
		// The temp keys are removed once applied, so a second call has nothing to restore and
		// returns false.
		assertFalse(restarted.updateProfile());
		// the applied loss was saved, and the removed temp keys left storage
		assertEquals("1484", new UserPropertiesManager(activity).getStore().getValue("user.rating"));
		assertFalse(activity.getSharedPreferences("userProperties", 0).contains("temp.pld"));

		// a partial set of temp keys restores nothing
		restarted.getStore().put("temp.pld", "9", new java.util.Date(), true);
		assertFalse(restarted.updateProfile());
		assertEquals("4", restarted.getStore().getValue("user.pld"));
	}

	@Test
	public void hiScoreFileRoundTripSkipsBadLine() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Three writes to one stream give three lines; Bob's name holds a tab, which is read back
		// below as a space.
		new HiScoreFileWriter(out, null).write(new PlayerProfile(5L, "Ann"), 800, 9, null, 0);
		new HiScoreFileWriter(out, null).write(new PlayerProfile(5L, "Ann"), 950, 11, null, 0);
		new HiScoreFileWriter(out, null).write(new PlayerProfile(6L, "Bob\tB"), 700, 8, "7-4", 1);
		String[] lines = out.toString().split("\n");
		String text = lines[0] + "\n" + "garbage\tline\n" + lines[1] + "\n" + lines[2] + "\n";

		HiScoreTable local = HiScoreTable.createLocalTable("local", "quiz_a", "1.0", 0);
		local.setPrimary(true);
		// With a limit of 2, only Ann's 950 and 800 are kept from the three good lines, and the
		// unparseable line is skipped.
		local.setLimit(2);
		new HiScoreFileReader(new ByteArrayInputStream(text.getBytes()), local, null).read();
		assertEquals(2, local.getStatus());
		assertEquals(2, local.getEntryCount(1)); // limit
		ScoreEntry[] rows = local.getEntries(1, 3);
		assertEquals(950, rows[0].getScore());
		assertEquals(11, rows[0].getLevel());
		assertEquals("Ann", rows[0].getName());
		assertEquals(2, rows[1].getRank());
		assertNull(rows[2]);
		assertFalse(local.isStale());
		// 750 is below the lowest kept score of 800, so the table stays fresh; 801 would place and
		// marks it stale.
		local.addScore(750); // would not place
		assertFalse(local.isStale());
		local.addScore(801);
		assertTrue(local.isStale());

		// a table that is not primary keeps each player's best only
		HiScoreTable recent = HiScoreTable.createRecentTable("recent", "quiz_a", "1.0", 90, 0);
		new HiScoreFileReader(new ByteArrayInputStream(text.getBytes()), recent, null).read();
		assertEquals(2, recent.getEntryCount(1));
		assertEquals("Bob B", recent.getEntries(2, 2)[0].getName());
		assertEquals("7-4", recent.getEntries(2, 2)[0].getNickname());
	}

	@Test
	public void swipePastThresholdInOneDirection() {
		final List<String> swipes = new ArrayList<String>();
		SwipeDetector detector = new SwipeDetector(new SwipeDetector.SwipeListener() {
			public void onSwipeUp(int x, int y) { swipes.add("up"); }
			public void onSwipeDown(int x, int y) { swipes.add("down"); }
			public void onSwipeLeft(int x, int y) { swipes.add("left"); }
			public void onSwipeRight(int x, int y) { swipes.add("right"); }
		});
		// Moving by (-10, 10) is too short. (-140, 30) is mostly horizontal and gives left, and
		// (20, -170) is mostly vertical and gives up.
		touch(detector, 200, 200, 190, 210); // too short
		touch(detector, 200, 200, 60, 230);
		touch(detector, 200, 200, 220, 30);
		assertArrayEquals(new String[] { "left", "up" }, swipes.toArray());
	}

	/**
	 * Down at the start point, a move 50 ms later and the up 10 ms after that, with both at the
	 * end point.
	 */
	private static void touch(SwipeDetector d, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		d.onTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		d.onTouch(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
		d.onTouch(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
	}
}
