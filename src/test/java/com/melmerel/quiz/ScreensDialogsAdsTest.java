/*
 * Exercises MainActivity's screens, dialogs, menu and ads. Each test starts from a freshly set-up
 * and settled activity, and restart() destroys it and builds another, so what was persisted can be
 * checked. The helpers click a view and settle, send BACK through onKeyDown, take the data URI of
 * the next started activity, and return the ad container. Because PromoAd's filter is set through
 * a static call, resetAds calls filterLocal after each test.
 */
package com.melmerel.quiz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.quiz.render.LinkBuilder;
import app.quiz.render.PromoAd;

@RunWith(RobolectricTestRunner.class)
public class ScreensDialogsAdsTest {

	/**
	 * Kept so restart can take this same activity through pause, stop and destroy.
	 */
	private ActivityController<MainActivity> ctl;
	private MainActivity a;

	@Before
	public void start() {
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		a = ctl.get();
		TestHost.settle(a);
	}

	@After
	public void resetAds() {
		PromoAd.filterLocal("");
	}

	private void restart() {
		// start() then builds a new activity, so only state the old one persisted can reach it.
		ctl.pause().stop().destroy();
		start();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		TestHost.settle(a);
	}

	private Uri opened() {
		// getNextStartedActivity removes the intent it returns, so successive calls check
		// successive launches.
		return shadowOf(a).getNextStartedActivity().getData();
	}

	private void back() {
		// onKeyDown is called directly, so only the activity's own BACK handling runs.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestHost.settle(a);
	}

	private ViewGroup ads() {
		return (ViewGroup) a.findViewById(R.id.AdLayout);
	}

	@Test
	public void scoreIsKeptOnDeviceWhetherSubmittedOrNot() {
		File file = new File(a.getFilesDir(), "quiz_a_1");
		a.postScoreResult(120, 8, null);
		TestHost.settle(a);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("120"));
		// Confirming and, below, cancelling must both store the score: the file has to grow each
		// time.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.settle(a);
		long size = file.length();
		assertTrue(size > 0);

		a.postScoreResult(90, 6, null);
		TestHost.settle(a);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		TestHost.settle(a);
		assertTrue(file.length() > size);
	}

	@Test
	public void nameEntryRefusesEmptyAndKeepsName() {
		click(R.id.button_profile);
		click(R.id.button_edit_name);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(d).getView();
		// Spaces only count as empty, so the dialog stays open with a toast. " Ann " is stored
		// trimmed and is still there after restart.
		input.setText("   ");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(d.isShowing());
		assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
		assertFalse(a.getPlayerProfile().hasName());

		input.setText(" Ann ");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(d.isShowing());
		assertEquals("Ann", ((TextView) a.findViewById(R.id.text_player_name)).getText().toString());
		restart();
		assertEquals("Ann", a.getPlayerProfile().getUsername());
	}

	@Test
	public void houseAdOpensItsAppOrMarketPage() throws Exception {
		// Only one app is named as available, so exactly one house tile is shown.
		a.getAdManager().setAppsAvailable("com.melmerel.word");
		click(R.id.button_more);
		assertEquals(1, ads().getChildCount());
		View tile = ads().getChildAt(0);
		tile.performClick();
		assertEquals(a.getWebUrls().getMarketAppUri("com.melmerel.word"), opened());

		ComponentName app = new ComponentName("com.melmerel.word", "com.melmerel.word.MainActivity");
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_DEFAULT);
		// Once the package has an activity with a MAIN/DEFAULT filter, the same tile starts that
		// app instead of opening its market page.
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(app, main);
		tile.performClick();
		assertEquals(app, shadowOf(a).getNextStartedActivity().getComponent());

		// a game shows no ads
		back();
		click(R.id.button_play_single);
		// The ad container may be missing on the game screen, so null counts as no tiles.
		assertEquals(0, ads() == null ? 0 : ads().getChildCount());
	}

	@Test
	public void optionsAndAdPrioritySurviveRestart() {
		click(R.id.button_options);
		click(R.id.optionNotificationListen);
		click(R.id.optionEnableSoundsCheckBox);
		click(R.id.optionNotificationDeviceRadio);
		assertFalse(a.getSettings().isSoundEnabled());
		assertFalse(a.getSettings().isInternalNotification());
		// HOUSE:0 is set before the restart, so the empty ad container afterwards shows that the
		// priority was kept.
		a.getAdManager().parsePriorities("HOUSE:0");

		restart();
		assertEquals(0, ads().getChildCount());
		click(R.id.button_options);
		assertFalse(((CheckBox) a.findViewById(R.id.optionEnableSoundsCheckBox)).isChecked());
		// Vibrate was never clicked, so it must still be checked after the restart.
		assertTrue(((CheckBox) a.findViewById(R.id.optionEnableVibrateCheckBox)).isChecked());
		assertTrue(((RadioButton) a.findViewById(R.id.optionNotificationDeviceRadio)).isChecked());
	}

	@Test
	public void helpMoreAndOnlineGamesOpenTheBuiltAddresses() {
		ctl.pause().stop().destroy();
		// Written while no activity exists, so the next start reads it. The entries are separated
		// by |, and the expected text marks v0.9 with ✓, v99 with ✗, and leaves the entry without
		// a version unmarked.
		a.getSharedPreferences("preferences", 0).edit()
				.putString("recentChanges", "v0.9: old quiz|v99: new quiz|no version").commit();
		start();
		LinkBuilder w = a.getWebUrls();
		click(R.id.button_info);
		assertEquals("file:///android_asset/help.html",
				shadowOf((WebView) a.findViewById(R.id.helpWebView)).getLastLoadedUrl());
		String changes = ((TextView) a.findViewById(R.id.helpRecentChanges)).getText().toString();
		assertTrue(changes, changes.contains("✓ v0.9: old quiz\n✗ v99: new quiz\nno version"));
		click(R.id.buttonShowWebPage);
		assertEquals(w.getWebpageUri(), opened());
		click(R.id.buttonShowThisApp);
		assertEquals(Uri.parse("market://details?id=com.melmerel.quiz"), opened());
		click(R.id.helpDebug);
		String debug = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The debug dialog must show the version and the user id from the profile.
		assertTrue(debug, debug.contains("1.0") && debug.contains("" + a.getPlayerProfile().getUserId()));
		click(R.id.button_back);

		click(R.id.button_more);
		long id = a.getPlayerProfile().getUserId();
		click(R.id.view_melmerel);
		assertEquals(Uri.parse("https://quiz.example/"), opened());
		click(R.id.button_view_web);
		assertEquals(w.getWebpageUri(), opened());
		click(R.id.button_web_highs);
		// The high-score address carries the user id read from the profile just before.
		assertEquals(Uri.parse("https://hiscores.example/scores?table=quiz_a&id=" + id + "&list=0"), opened());
		click(R.id.button_web_rankings);
		assertEquals(w.getRankingUri(id), opened());
		click(R.id.button_more_apps);
		assertEquals(w.getMarketMoreUri(), opened());
		click(R.id.button_back);

		click(R.id.button_play_online);
		click(R.id.button_online_games);
		click(R.id.online_other_othello);
		assertEquals(w.getMarketAppUri("com.melmerel.othello"), opened());
		click(R.id.online_other_word);
		assertEquals(w.getMarketAppUri("com.melmerel.word"), opened());
		click(R.id.online_other_twins);
		assertEquals(w.getMarketAppUri("com.melmerel.twins"), opened());
		click(R.id.button_back);
		// BACK from the online games list returns to the Play Online screen.
		assertNotNull(a.findViewById(R.id.PlayOnlineView));
	}

	@Test
	public void menuItemsAndBackLeadWhereMainActivitySays() {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// The first three items open screens, and BACK returns to the intro from each. Item 3
		// opens the web page, item 4 goes from the hi-score screen back to the intro, and item 5
		// finishes the activity.
		assertEquals(6, menu.size());
		int[] shows = { R.id.helpWebView, R.id.optionEnableSoundsCheckBox, R.id.button_view_web };
		for (int i = 0; i < 3; i++) {
			a.onOptionsItemSelected(menu.getItem(i));
			TestHost.settle(a);
			assertNotNull(a.findViewById(shows[i]));
			back();
			assertNotNull(a.findViewById(R.id.IntroView));
		}
		a.onOptionsItemSelected(menu.getItem(3));
		assertEquals(a.getWebUrls().getWebpageUri(), opened());
		click(R.id.button_hiscores);
		a.onOptionsItemSelected(menu.getItem(4));
		TestHost.settle(a);
		assertNotNull(a.findViewById(R.id.IntroView));

		// in a game the second BACK within 4 s leaves it
		click(R.id.button_play_single);
		back();
		assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
		assertNotNull(a.findViewById(R.id.GameView));
		back();
		assertNotNull(a.findViewById(R.id.IntroView));
		// At the intro, BACK finishes the activity.
		back();
		assertTrue(a.isFinishing());

		restart();
		// The menu was built on the activity that restart destroyed; only its item is passed to
		// the new activity.
		a.onOptionsItemSelected(menu.getItem(5));
		assertTrue(a.isFinishing());
	}

	@Test
	public void parsePrioritiesSkipsUnknownAndMalformedPairs() {
		AdHandler h = a.getAdManager();
		assertEquals(AdHandler.DEFAULT_PRIORITY, h.getPriority(AdHandler.AdType.HOUSE));
		// The value 5 can only come from the spaced pair, so the type and the number are trimmed.
		// The one pair after it names an unknown type and leaves HOUSE unchanged.
		h.parsePriorities("FOO:3,HOUSE,HOUSE:x,:2,HOUSE:-4,HOUSE:1:2, HOUSE : 5 ,BAR:1");
		assertEquals(5, h.getPriority(AdHandler.AdType.HOUSE));
		// At priority 5 one house tile is shown; setting it to 0 removes the tile.
		assertEquals(1, ads().getChildCount());
		h.parsePriorities("HOUSE:0");
		assertEquals(0, ads().getChildCount());
	}

	@Test
	public void filterLocalSelectsTheListedAppsOnly() {
		// exact names only: the spaced and unknown ones are dropped, a repeat counts twice
		PromoAd.filterLocal("com.melmerel.word,com.example.none, com.melmerel.twins,com.melmerel.word");
		PromoAd.filterLocal(null);
		assertEquals(Set.of("com.melmerel.word"), draw());
		PromoAd.filterLocal("com.example.none");
		assertTrue(draw().size() > 5);
	}

	/**
	 * Gathers 300 random picks into a set. A single element shows the pool was narrowed to one
	 * package, while more than five shows a wide pool.
	 */
	private static Set<String> draw() {
		Set<String> seen = new HashSet<String>();
		for (int i = 0; i < 300; i++)
			seen.add(PromoAd.pickRandom().getPackageName());
		return seen;
	}
}
