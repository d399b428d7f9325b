/*
 * Plays whole quiz games through MainActivity's views. startApp builds and settles the activity
 * before each test. playToGameOver reaches GameView's private game state and update method by
 * reflection, then on each step updates, taps at a spot chosen by the phase, draws a frame and
 * advances the clock by 100 ms, until GAME_OVER or 6000 steps. The tests then check scores,
 * correct answers and jokers, the achievement keys in the record store and in the userProperties
 * preferences, the winner sound, and which computer-skill buttons are enabled or visible.
 */
package com.melmerel.quiz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import app.quiz.Game;
import app.quiz.Player;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import model.PropertyStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Plays whole games the way the host drives them: the intro buttons start the game, the test runs
 * GameView's update step as its thread would and taps the screen. Game and AiPlayer are
 * instrumented so their clock is the one idleFor advances.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "app.quiz.Game", "app.quiz.AiPlayer" })
public class QuizJobsTest {

	private MainActivity activity;

	@Before
	public void startApp() {
		TestHost.prepare();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHost.settle(activity);
	}

	private static void tap(View view, float x, float y) {
		// DOWN followed by UP at the same point, with zero times and meta state, is the tap the
		// view receives.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private View button(int level) {
		// Index 0 holds 0, so levels 1 to 6 index their buttons directly.
		int[] ids = { 0, R.id.button_play_computer_1, R.id.button_play_computer_2, R.id.button_play_computer_3,
				R.id.button_play_computer_4, R.id.button_play_computer_5, R.id.button_play_computer_6 };
		return activity.findViewById(ids[level]);
	}

	/**
	 * The local player picks the first offered category, plays a joker while any is left in rounds
	 * 0-3, answers right after 300 ms (except in missedRound, left to time out) and taps Next.
	 */
	private Game playToGameOver(int missedRound) throws Exception {
		TestHost.settle(activity);
		GameView view = (GameView) activity.findViewById(R.id.GameView);
		int w = view.getWidth(), h = view.getHeight();
		assertTrue(w > 0 && h > 0);
		// The test sets surfaceReady itself, then calls updateGame and drawScene on its own thread
		// in place of GameView's thread.
		Field ready = GameView.class.getDeclaredField("surfaceReady");
		ready.setAccessible(true);
		ready.setBoolean(view, true);
		Field state = GameView.class.getDeclaredField("gameState");
		state.setAccessible(true);
		Game game = (Game) state.get(view);
		Method update = GameView.class.getDeclaredMethod("updateGame");
		update.setAccessible(true);
		Canvas canvas = new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
		// At most 6000 steps of 100 ms each, 600 s of game clock. The assert after the loop fails
		// if GAME_OVER was never reached.
		for (int step = 0; step < 6000 && game.getPhase() != Game.Phase.GAME_OVER; step++) {
			update.invoke(view);
			Game.Phase phase = game.getPhase();
			// Taps are placed in proportion to the view. On a 360×640 view the category tap lands
			// at x = 90 and y = 240 + 108 = 348.
			if (phase == Game.Phase.SELECT_CATEGORY && game.isCurrentPlayer(0))
				tap(view, w / 4, h * 3 / 8 + w * 3 / 10);
			else if (phase == Game.Phase.SHOW_QUESTION && game.getRound() < 4)
				tap(view, w / 2, h * 0.47f);
			else if (phase == Game.Phase.SHOW_QUESTION_ANSWERS && game.getElapsed() > 300 && game.getRound() != missedRound)
				tap(view, w / 2, h * (0.44f + 0.10f * game.getCurrentQuestion().getCorrectIndex()));
			else if (phase == Game.Phase.REVEAL_ANSWERS)
				tap(view, w / 2, h * 0.94f);
			view.drawScene(canvas);
			// Advances the clock that the instrumented Game and AiPlayer read, so getElapsed
			// passes 300 after a few steps.
			TestHost.idle(100);
		}
		assertEquals(Game.Phase.GAME_OVER, game.getPhase());
		return game;
	}

	@Test
	public void singlePlayerGameRecordsItsAchievements() throws Exception {
		activity.findViewById(R.id.button_play_single).performClick();
		// Round 5 is left to time out, which is why its score is 0 while every other answer is
		// right.
		Game game = playToGameOver(5);
		Player human = game.getPlayer(0);
		assertEquals(1, game.getPlayers().length);
		assertEquals(15, game.countCorrect(human));
		assertEquals(0, game.getJokers());
		assertTrue(game.getScore(human, 2) > 100);
		assertTrue(game.getScore(human, 3) <= 100);
		assertEquals(0, game.getScore(human, 5));
		// 500 ms of clock lets the records be saved before the store and the preferences are read.
		TestHost.idle(500);
		PropertyStore records = activity.getGameRecords().getStore();
		assertTrue(records.contains("user.SINGLE_PLR.10"));
		assertTrue(records.contains("user.SINGLE_PLR.14"));
		assertFalse(records.contains("user.SINGLE_PLR.16"));
		assertTrue(activity.getSharedPreferences("userProperties", 0).contains("user.SINGLE_PLR.14"));
	}

	@Test
	public void winAgainstTheComputerUnlocksTheNextSkill() throws Exception {
		activity.findViewById(R.id.button_play_computer).performClick();
		TestHost.settle(activity);
		assertFalse(button(2).isEnabled());
		button(1).performClick();
		// -1 matches no round, so every question is answered correctly.
		Game game = playToGameOver(-1);
		Player computer = Player.findComputer(game.getPlayers());
		assertEquals(1, computer.getSkill());
		int score = game.totalScore(game.getPlayer(0));
		assertEquals(19, score);
		assertEquals(0, game.totalScore(computer));
		TestHost.idle(500);
		assertEquals(String.valueOf(score), activity.getGameRecords().getStore().getValue("user.COMP_SKILL.1"));
		assertTrue(activity.getSharedPreferences("userProperties", 0).contains("user.COMP_SKILL.1"));
		// winnerSound is private, so it is read by reflection to check that it is playing after
		// the win.
		Field winner = MainActivity.class.getDeclaredField("winnerSound");
		winner.setAccessible(true);
		assertTrue(((MediaPlayer) winner.get(activity)).isPlaying());
		// Reopening the screen reads the records again: the level-1 record now enables level 2,
		// but not level 3.
		activity.showPlayComputer();
		TestHost.settle(activity);
		assertTrue(button(2).isEnabled());
		assertFalse(button(3).isEnabled());
	}

	@Test
	public void skillButtonsNeedTheAchievementOfTheLevelBelow() {
		PropertyStore records = activity.getGameRecords().getStore();
		// With only the COMP_SKILL.2 record, levels 1 and 3 are enabled and 2 and 4 are not, so
		// each button needs the record of the level below. Button 6 stays GONE until a
		// COMP_SKILL.5 record exists. It then shows, while 5 stays disabled without COMP_SKILL.4.
		records.put("user.COMP_SKILL.2", "9", new Date(), false);
		activity.showPlayComputer();
		TestHost.settle(activity);
		assertTrue(button(1).isEnabled());
		assertFalse(button(2).isEnabled());
		assertTrue(button(3).isEnabled());
		assertFalse(button(4).isEnabled());
		assertEquals(View.GONE, button(6).getVisibility());
		records.put("user.COMP_SKILL.5", "12", new Date(), false);
		// Going to the intro and back rebuilds the computer screen, so it picks up the record just
		// added.
		activity.showIntro();
		TestHost.settle(activity);
		activity.showPlayComputer();
		TestHost.settle(activity);
		assertEquals(View.VISIBLE, button(6).getVisibility());
		assertFalse(button(5).isEnabled());
	}
}
