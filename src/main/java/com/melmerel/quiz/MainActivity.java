/*
 * Hosts the whole quiz app in one activity: it switches between screens through the
 * TransitionHandler, keeps the player profile and game records, and talks to the bound
 * MultiplayerService as its GameListener. Game results and toasts can be posted from any thread;
 * the post methods wrap them in Messages that the inner Handlers process on the activity's own
 * thread, where records, sounds, dialogs and the ad are updated. onCreate must build every
 * collaborator before the first screen is shown, because the show methods and handlers all read
 * them. Server properties arrive through applyServerProperties, which also binds the service so
 * onServiceConnected can read the mpf.* connection keys. Settings and server values are read from
 * SharedPreferences in onCreate and written back in onStop.
 */
package com.melmerel.quiz;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.melmerel.mpserver.MultiplayerService;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.logging.Level;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.android.AndroidSmackInitializer;

import model.PlayerProfile;

import lobby.GameListener;
import app.lobby.LobbyClient;
import app.lobby.OnlinePlayer;

import app.quiz.GameProtocol;
import app.quiz.Player;

import app.quiz.render.HiScoreHandler;
import app.quiz.render.LinkBuilder;
import app.quiz.render.TransitionHandler;
import app.quiz.render.UserPropertiesManager;
import app.quiz.render.FeatureFlags;
import app.quiz.render.Logger;

/**
 * Implements GameListener so that, once onServiceConnected calls setEventHandler(this), lobby
 * events such as state changes, game start, incoming game messages and errors are delivered here.
 */
public class MainActivity extends Activity implements GameListener {

	/**
	 * Menu item ids, also reused as the order argument in onCreateOptionsMenu; they must stay
	 * distinct because onOptionsItemSelected switches on them.
	 */
	private static final int ITEM_INFO = 0;
	private static final int ITEM_OPTIONS = 1;
	private static final int ITEM_MORE = 2;
	private static final int ITEM_WEBPAGE = 3;
	private static final int ITEM_RESET = 4;
	private static final int ITEM_EXIT = 5;

	/**
	 * Black at alpha 16 of 255, about 6% opacity.
	 */
	public static final int COLOR_LIGHT_SHADOW = Color.argb(16, 0, 0, 0);
	/**
	 * Black at alpha 128, about half opacity.
	 */
	public static final int COLOR_DIM = Color.argb(128, 0, 0, 0);
	/**
	 * White at alpha 64, about a quarter opacity.
	 */
	public static final int COLOR_HIGHLIGHT = Color.argb(64, 255, 255, 255);

	static {
		// Runs once when the class loads and sets the root java.util.logging level to WARNING, so
		// INFO and finer records from libraries logging through it, such as Smack, are dropped.
		java.util.logging.Logger.getLogger("").setLevel(Level.WARNING);
	}

	/**
	 * Created as a field initializer, so it is bound to the looper of the thread that constructs
	 * the activity; postToast can then be called from any thread and the toast still appears
	 * there. It reads the "text" key that postToast puts into the bundle.
	 */
	private class ToastHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String text = bundle.getString("text");
			Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
		}
	}

	private class ScoreHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The records are saved only when awardSinglePlayer grants a new achievement, but the
			// submit dialog and the ad are shown in every case.
			int score = msg.getData().getInt("score");
			// Keys "score", "level" and "info" must match what postScoreResult writes.
			int level = msg.getData().getInt("level");
			String token = msg.getData().getString("info");
			boolean newAchievement = gameRecords.awardSinglePlayer(score, level);
			// The last argument 0 marks a single-player submission; the computer handler passes 1.
			Dialogs.showScoreSubmit(MainActivity.this, score, level, token, 0);
			if (newAchievement)
				gameRecords.saveProperties();
			adManager.setVisible(true);
		}
	}

	/**
	 * Handles results against the computer posted by postComputerResult; only a win is saved and
	 * offered for submission.
	 */
	private class ComputerResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int resultLocal = msg.getData().getInt("scoreLocal");
			int resultRemote = msg.getData().getInt("scoreComputer");
			int computerSkill = msg.getData().getInt("skill");
			// The token joins both scores, e.g. local 7 and computer 5 give "7-5".
			String token = resultLocal + "-" + resultRemote;

			// Any award other than 2 takes the loser branch, and nothing is saved there.
			int award = gameRecords.recordCompetitionResult(resultLocal,
					resultRemote, computerSkill);
			// 2 means the local player won
			if (award == 2) {
				if (settings.isSoundEnabled())
					winnerSound.start();

				gameRecords.saveProperties();
				// The records are saved first, then their properties are handed to the hi-score
				// handler.
				hiScoreHandler.saveProperties(gameRecords.getProperties());

				// The computer's skill goes in the score slot and the local result in the level
				// slot, with mode 1.
				Dialogs.showScoreSubmit(MainActivity.this, computerSkill,
						resultLocal, token, 1);
			} else {
				if (settings.isSoundEnabled())
					loserSound.start();
			}
			adManager.setVisible(true);
		}
	}

	/**
	 * Handles online results from postMultiplayerResult; unlike the computer handler, it saves the
	 * records whether the player won or lost.
	 */
	private class MultiplayerResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int scoreLocal = msg.getData().getInt("scoreLocal");
			int scoreRemote = msg.getData().getInt("scoreRemote");
			int skillLocal = msg.getData().getInt("skillLocal");
			int skillRemote = msg.getData().getInt("skillRemote");
			int ratingLocal = msg.getData().getInt("ratingLocal");
			int ratingRemote = msg.getData().getInt("ratingRemote");
			long opponentUserId = msg.getData().getLong("opponentUserid");

			// Temporary keys are cleared before anything else, so even the no-result branch below
			// drops them.
			gameRecords.clearTempKeys();

			// Both scores equal to -1 mean the game ended without a result: the cleared records
			// are saved, but no award, sound or ad follows.
			if (scoreLocal == -1 && scoreRemote == -1) {
				gameRecords.saveProperties();
				return;
			}

			int award = gameRecords.recordGameResult(scoreLocal, scoreRemote,
					skillLocal, skillRemote, ratingLocal,
					ratingRemote, opponentUserId);
			// 2 means the local player won
			if (award == 2) {
				if (settings.isSoundEnabled())
					winnerSound.start();
			} else {
				if (settings.isSoundEnabled())
					loserSound.start();
			}

			gameRecords.saveProperties();
			hiScoreHandler.saveProperties(gameRecords.getProperties());

			adManager.setVisible(true);
		}
	}

	// runtime state
	private Player[] players;
	/**
	 * Set by startGame; null for single-player and computer games, the value from
	 * OnlinePlayer.gameToken for online games.
	 */
	private String gameToken;
	/**
	 * Loaded from preferences in onCreate or derived there from the device, then written back in
	 * onStop so it stays the same across runs.
	 */
	private long deviceId;
	private ConnectivityManager connectivityManager;
	/**
	 * Holds the incoming and outgoing game messages: onGameMessage feeds it, sendPendingMessage
	 * drains it, proposeMultiplayerGame resets it and startGame resets its timestamps.
	 */
	private GameProtocol gameProtocol = new GameProtocol();
	/**
	 * Non-null while bound; applyServerProperties binds only when it is null, and
	 * unbindMultiplayerService sets it back to null.
	 */
	private ServiceConnection serviceConnection;
	/**
	 * Null until onServiceConnected runs, which is why callers check it before use.
	 */
	private MultiplayerService multiplayerService;

	// handlers
	private ToastHandler toastHandler = new ToastHandler();
	private ScoreHandler scoreHandler = new ScoreHandler();
	private ComputerResultHandler computerHandler = new ComputerResultHandler();
	private MultiplayerResultHandler multiplayerHandler = new MultiplayerResultHandler();

	// persistent state
	private PlayerProfile user;
	/**
	 * Filled from preferences in onCreate and saved in onStop.
	 */
	private FeatureFlags settings = new FeatureFlags();
	/**
	 * Created in onCreate; every result handler reads and saves through it.
	 */
	private UserPropertiesManager gameRecords;

	// external
	private DisplayMetrics displayMetrics;
	/**
	 * Both players are created in onCreate and only started, never recreated, when a result
	 * arrives with sound enabled.
	 */
	private MediaPlayer winnerSound;
	private MediaPlayer loserSound;

	// stateless processors
	private LinkBuilder webUrls;
	private HiScoreHandler hiScoreHandler;
	private TransitionHandler viewNavigator;
	private AdHandler adManager;

	// server properties
	private Properties properties;
	/**
	 * Restored from preferences, replaced by server values when present, and saved in onStop.
	 */
	private String recentChanges;
	private String secureServer;

	/**
	 * Time of the last BACK press during a game; starting at 0 means the first press is never
	 * within the 4000 ms window.
	 */
	private long lastBackTime = 0;

	public MultiplayerService getMultiplayerService() {
		return multiplayerService;
	}

	public FeatureFlags getSettings() {
		return settings;
	}

	public Player[] getPlayers() {
		return players;
	}

	public String getRecentChanges() {
		return recentChanges;
	}

	public String getSecureServer() {
		return secureServer;
	}

	public Properties getProperties() {
		return properties;
	}

	public PlayerProfile getPlayerProfile() {
		return user;
	}

	public UserPropertiesManager getGameRecords() {
		return gameRecords;
	}

	public boolean isNetworkConnected() {
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// disconnected.
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Launches another app by explicit component when an activity resolves for it; otherwise opens
	 * its store page. For example, with com.melmerel.word not installed, the store URI is tracked
	 * as screen "/marketapp-com.melmerel.word".
	 */
	public void openApp(String pkg, String cls) {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setComponent(new ComponentName(pkg, cls));
		if (getPackageManager().queryIntentActivities(i,
				PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			// try to open activity
			startActivity(i);
		} else {
			// if activity not available, get market link
			Uri uri = webUrls.getMarketAppUri(pkg);
			if (uri == null) {
				// fall back to default market link
				uri = webUrls.getDefaultMarketAppUri(pkg);
			}
			openUri("/marketapp-" + pkg, uri);
		}
	}

	/**
	 * Does nothing unless the service is bound and fully disconnected. Stars default to 0 and
	 * rating to 1500 when the records lack them, and the room name is read from the server
	 * property mpf.u.
	 */
	public void proposeMultiplayerGame() {
		if (multiplayerService != null
				&& multiplayerService.getConnectionState() == LobbyClient.ConnectionState.DISCONNECTED) {
			int stars = gameRecords.getStore().getInt("user.stars", 0);
			int rating = gameRecords.getStore().getInt("user.rating", 1500);
			OnlinePlayer op = new OnlinePlayer(user.getUserId(), user.getUsername(), stars,
					rating, null, App.versionName);
			String roomName = properties.getProperty("mpf.u");
			// clear queue
			gameProtocol.reset();
			// set notification sound
			Uri sound = settings.isInternalNotification() ? Uri
					.parse("android.resource://" + getPackageName() + "/"
							+ R.raw.challenge) : RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			multiplayerService.setNotificationSound(sound);
			// connect
			multiplayerService.connect(roomName, op);
		}
	}

	public void disconnectMultiplayer() {
		if (multiplayerService != null)
			multiplayerService.disconnect();
	}

	/**
	 * Poll outgoing queue and send next message if available.
	 * 
	 * @return true, if normal operation, or false, if sending failed
	 */
	public boolean sendPendingMessage() {
		// if no message was sent for more than 150 ms ...
		long msec = gameProtocol.millisSinceLastPolled();
		// ... and if socket connected ...
		if (multiplayerService != null && multiplayerService.isConnected()
				&& msec > 150 && isNetworkConnected()) {
			// ... try to extract next message from outgoing queue ...
			String message = gameProtocol.nextOutgoing();
			if (message != null) {
				// ... and if available, write to socket
				Logger.verbose("MainActivity", "MPF send game message "
						+ message);
				// A failed write is reported at once, without waiting for the idle limit.
				if (!multiplayerService.sendGameMessage(message))
					return false;
			}
		}

		// if failed to send any message for more than 6 secs, report failure
		long idleMsec = gameProtocol.millisSinceOutboundIdle();
		// For example, 6500 ms without a successful send returns false even if the service still
		// reports itself connected.
		if (idleMsec > 6000) {
			Logger.info("MainActivity", "Could not send outgoing message "
					+ idleMsec + " ms");
			return false;
		}

		return true;
	}

	/**
	 * An empty set is ignored entirely, leaving earlier properties (possibly null) in place.
	 * Otherwise properties is replaced wholesale: a key such as "user.rating" goes to the game
	 * records and any other key, such as "mpf.h", goes to properties.
	 */
	public void applyServerProperties(Properties props) {
		// if not empty
		if (props.size() > 0) {
			// copy user.* properties to user records, all others to app
			// properties
			properties = new Properties();
			Enumeration<Object> e = props.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				if (key.startsWith("user.")) {
					gameRecords.setProperty(key, props.getProperty(key));
				} else {
					properties.setProperty(key, props.getProperty(key));
				}
			}

			// copy adType order in ads
			String adTypePriorities = properties.getProperty("adTypePri");
			// Ad priorities and the promotable app list are applied only when the server sends
			// them; otherwise the values from preferences stay.
			if (adTypePriorities != null)
				adManager.parsePriorities(adTypePriorities);

			// set the apps that house ads may promote
			String appsAvailable = properties.getProperty("appsAvailable");
			if (appsAvailable != null)
				getAdManager().setAppsAvailable(appsAvailable);

			// update properties
			String changes = properties.getProperty("recentChanges");
			if (changes != null)
				recentChanges = changes;

			String server = properties.getProperty("secureServer");
			if (server != null)
				secureServer = server;

			// The hi-score handler saves only when updateProfile returns true.
			if (gameRecords.updateProfile())
				hiScoreHandler.saveProperties(gameRecords.getProperties());

			// render play panel
			PlayOnlineView playView = (PlayOnlineView) findViewById(R.id.PlayOnlineView);
			// The play panel exists only while that screen is shown, so the lookup may return
			// null.
			if (playView != null)
				playView.requestRefresh();

			// bind multiplayer service if not yet bound
			if (serviceConnection == null) {
				// Binding here, after properties are set, lets onServiceConnected read the mpf.*
				// keys.
				bindMultiplayerService(null);
			}
		}
	}

	public void postComputerResult(int resultLocal, int resultRemote, int computerSkill) {
		// getData creates the bundle on demand; the key names, such as "scoreComputer", must match
		// what ComputerResultHandler reads.
		Message msg = Message.obtain();
		msg.getData().putInt("scoreLocal", resultLocal);
		msg.getData().putInt("scoreComputer", resultRemote);
		msg.getData().putInt("skill", computerSkill);
		computerHandler.sendMessage(msg);
	}

	public void postScoreResult(int score, int level, String token) {
		Message msg = Message.obtain();
		msg.getData().putInt("score", score);
		msg.getData().putInt("level", level);
		msg.getData().putString("info", token);
		scoreHandler.sendMessage(msg);
	}

	public void postMultiplayerResult(int resultLocal, int resultRemote,
			int skillLocal, int skillRemote, int ratingLocal,
			int ratingRemote, long opponentUserId) {
		Message msg = Message.obtain();
		msg.getData().putInt("scoreLocal", resultLocal);
		msg.getData().putInt("scoreRemote", resultRemote);
		msg.getData().putInt("skillLocal", skillLocal);
		msg.getData().putInt("skillRemote", skillRemote);
		msg.getData().putInt("ratingLocal", ratingLocal);
		msg.getData().putInt("ratingRemote", ratingRemote);
		// The key "opponentUserid" must match MultiplayerResultHandler exactly, lowercase "id"
		// included.
		msg.getData().putLong("opponentUserid", opponentUserId);
		multiplayerHandler.sendMessage(msg);
	}

	public void showHelp() {
		// showLayout returns true only when the layout is actually shown; the tracking and setup
		// below run only then. The second argument is true for menu screens and false for the
		// game.
		if (viewNavigator.showLayout(R.layout.help, true)) {
			Logger.debug("MainActivity", "showHelp");
			((App) getApplication()).trackScreen("/help");
		}
	}

	/**
	 * Wires the hall-of-fame buttons: four tabs select boards 0 to 3 in the scores view, and the
	 * web button opens the online page for the selected board.
	 */
	public void showHiScores() {
		if (viewNavigator.showLayout(R.layout.hiscores, true)) {
			Logger.debug("MainActivity", "showHiScoresView");

			((App) getApplication()).trackScreen("/hiscores");

			View hallView = findViewById(R.id.HallOfFameView);

			ImageView title = (ImageView) hallView.findViewById(R.id.image_title);
			title.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showIntro();
				}
			});
			
			final HiScoresView hiView = (HiScoresView) hallView
					.findViewById(R.id.HiScoresView);

			Button buttonUser = (Button) hallView.findViewById(R.id.button_hi_user);
			buttonUser.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (hiView != null)
						hiView.setSelectedIndex(0);
				}
			});

			Button buttonSingle = (Button) hallView.findViewById(R.id.button_hi_single);
			buttonSingle.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (hiView != null)
						hiView.setSelectedIndex(1);
				}
			});
			
			Button buttonComp = (Button) hallView.findViewById(R.id.button_hi_comp);
			buttonComp.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (hiView != null)
						hiView.setSelectedIndex(2);
				}
			});
			
			Button buttonMulti = (Button) hallView.findViewById(R.id.button_hi_multi);
			buttonMulti.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (hiView != null)
						hiView.setSelectedIndex(3);
				}
			});
			
			Button buttonBack = (Button) hallView.findViewById(R.id.button_hi_back);
			buttonBack.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (hiView != null)
						showIntro();
				}
			});

			Button buttonWeb = (Button) hallView.findViewById(R.id.button_hi_web);
			buttonWeb.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (hiView != null) {
						// view online hi-score or ranking
						int board = hiView.getCurrentHiSelected();
						Uri uri;
						String token;
						// Board 3 opens the ranking page; boards 2 and the rest open hi-scores,
						// with board 2 mapped to type 1 and others to type 0. For example, board 1
						// gives getHiscoreUri(id, 0) tracked as "/webscores".
						if (board == 3) {
							uri = webUrls.getRankingUri(user.getUserId());
							token = "/webrankings";
						} else {
							uri = webUrls.getHiscoreUri(user.getUserId(),
									board == 2 ? 1 : 0);
							token = "/webscores";
						}
						openUri(token, uri);
					}
				}
			});
		}
	}

	/**
	 * Fetches server properties first if none are held, then shows the intro and attaches a
	 * listener to each of its buttons.
	 */
	public void showIntro() {
		// get properties if not already available
		if (properties == null) {
			hiScoreHandler.fetchProperties();
		}

		// configure intro view
		if (viewNavigator.showLayout(R.layout.intro, true)) {
			Logger.info("MainActivity", "show intro");
			((App) getApplication()).trackScreen("/intro");

			View introView = findViewById(R.id.IntroView);

			Button profileButton = (Button) introView.findViewById(R.id.button_profile);
			profileButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showProfile();
				}
			});

			Button playSingleButton = (Button) introView.findViewById(R.id.button_play_single);
			playSingleButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A single-player game has one local human at index 0 with 0 stars and rating
					// 1500, mode 0 and no token.
					Player[] p = new Player[] { new Player(0, user.getUsername(),
							Player.PlayerType.HUMAN_LOCAL, 0, 1500, user.getUserId()) };
					startGame(0, p, null);
				}
			});

			Button playComputerButton = (Button) introView.findViewById(R.id.button_play_computer);
			playComputerButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPlayComputer();
				}
			});

			Button playOnlineButton = (Button) introView.findViewById(R.id.button_play_online);
			playOnlineButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPlayOnline();
				}
			});

			Button hiButton = (Button) introView.findViewById(R.id.button_hiscores);
			hiButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showHiScores();
				}
			});

			Button infoButton = (Button) introView.findViewById(R.id.button_info);
			infoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showHelp();
				}
			});

			Button optionsButton = (Button) introView.findViewById(R.id.button_options);
			optionsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showOptions();
				}
			});

			Button moreButton = (Button) introView.findViewById(R.id.button_more);
			moreButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showMore();
				}
			});
		}
	}

	public void showMore() {
		if (viewNavigator.showLayout(R.layout.more, true)) {
			Logger.debug("MainActivity", "showMore");

			((App) getApplication()).trackScreen("/more");
		}
	}

	/**
	 * Three images open sibling apps through openApp, which falls back to the store when the app
	 * is missing; back returns to the online play screen.
	 */
	public void showOnlineGames() {
		if (viewNavigator.showLayout(R.layout.online_games, true)) {
			Logger.info("MainActivity", "showOnlineGames");

			((App) getApplication()).trackScreen("/onlinegames");

			View view = findViewById(R.id.OnlineGamesView);

			ImageView imgOthello = (ImageView) view
					.findViewById(R.id.online_other_othello);
			imgOthello.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openApp("com.melmerel.othello",
							"com.melmerel.othello.MainActivity");
				}
			});

			ImageView imgWord = (ImageView) view.findViewById(R.id.online_other_word);
			imgWord.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openApp("com.melmerel.word",
							"com.melmerel.word.MainActivity");
				}
			});

			ImageView imgTwins = (ImageView) view.findViewById(R.id.online_other_twins);
			imgTwins.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openApp("com.melmerel.twins",
							"com.melmerel.twins.MainActivity");
				}
			});

			Button buttonBack = (Button) view.findViewById(R.id.button_back);
			buttonBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPlayOnline();
				}
			});

		}
	}

	public void showOptions() {
		if (viewNavigator.showLayout(R.layout.options, true)) {
			Logger.debug("MainActivity", "showOptions");

			((App) getApplication()).trackScreen("/options");
		}
	}

	public void showPlayComputer() {
		if (viewNavigator.showLayout(R.layout.playcomputer, true)) {
			Logger.debug("MainActivity", "showPlayComputer");

			((App) getApplication()).trackScreen("/playcomputer");

			PlayComputerView computerView = (PlayComputerView) findViewById(R.id.PlayComputerView);
			if (computerView != null)
				computerView.initView();
		}
	}

	public void showPlayOnline() {
		if (viewNavigator.showLayout(R.layout.playonline, true)) {
			Logger.info("MainActivity", "showPlayOnline");

			((App) getApplication()).trackScreen("/playonline");

			PlayOnlineView playView = (PlayOnlineView) findViewById(R.id.PlayOnlineView);
			if (playView != null)
				playView.initView();
		}
	}

	public void showProfile() {
		// Runs before the layout switch so the profile view reads up-to-date values.
		gameRecords.updateProfile();

		if (viewNavigator.showLayout(R.layout.profile, true)) {
			Logger.debug("MainActivity", "showProfile");

			((App) getApplication()).trackScreen("/profile");

			ProfileView v = (ProfileView) findViewById(R.id.ProfileView);
			if (v != null)
				v.initView();
		}
	}

	/**
	 * Called for lobby errors. The default text is the connection error; an XMPPException whose
	 * message contains "not-authorized" shows the maintenance text instead.
	 */
	@Override
	public void onError(Exception e) {
		Logger.warnWithThrowable("MainActivity", "onError:", e);

		// if server maintenance, inform user multiplayer is not available
		int message = R.string.multiplayer_connection_error;
		if (e instanceof XMPPException) {
			if (e.getMessage() != null
					&& e.getMessage().contains("not-authorized")) {
				message = R.string.multiplayer_unavailable_maintenance;
			}
		}
		Dialogs.showMessage(this, App.appName, R.drawable.icon,
				getString(message), 0);

		// refresh multiplayer view
		PlayOnlineView playView = (PlayOnlineView) findViewById(R.id.PlayOnlineView);
		if (playView != null)
			playView.requestRefresh();
	}

	/**
	 * Safe to call from any thread; the toast is shown by ToastHandler, not here.
	 */
	public void postToast(String message) {
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString("text", message);
		msg.setData(bundle);
		toastHandler.sendMessage(msg);
	}

	public String getGameToken() {
		return gameToken;
	}

	@Override
	public void onOpponentLeft() {
		Logger.error("MainActivity", "onOpponentLeft");
	}

	/**
	 * The screen name is tracked before the view intent is started. NEW_TASK and CLEAR_TOP open it
	 * as its own task, and INCLUDE_STOPPED_PACKAGES lets stopped apps receive it.
	 */
	public void openUri(String screen, Uri uri) {
		Logger.info("MainActivity", "Show Uri " + screen + " : " + uri);

		((App) getApplication()).trackScreen(screen);

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		startActivity(intent);
	}

	@Override
	public void onGameMessage(String message) {
		Logger.verbose("MainActivity", "MPF received game message " + message);
		// Incoming messages are only queued here; the game reads them from gameProtocol.
		gameProtocol.receive(message);
	}

	/**
	 * Players and token are stored even if the game layout cannot be shown. Callers use mode 0 for
	 * single player, 1 against the computer and 2 for online.
	 */
	public void startGame(int mode, Player[] gamePlayers, String token) {
		// save players and game token
		players = gamePlayers;
		gameToken = token;

		// start game
		if (viewNavigator.showLayout(R.layout.game, false)) {
			// reset queue times
			gameProtocol.resetTimestamps();
			// notify event
			((App) getApplication()).trackScreen("/startgame-" + mode);
		}
	}

	@Override
	public void onStateChanged(LobbyClient.ConnectionState state) {
		Logger.info("MainActivity", "state=" + state);
		PlayOnlineView playView = (PlayOnlineView) findViewById(R.id.PlayOnlineView);
		if (playView != null)
			playView.requestRefresh();
	}

	/**
	 * The challenge dialog appears only when negotiation fails while waiting for accept or
	 * confirm; other states are ignored.
	 */
	@Override
	public void onNegotiationFailed(LobbyClient.ConnectionState state, boolean rejected) {
		if (state == LobbyClient.ConnectionState.WAITING_FOR_ACCEPT
				|| state == LobbyClient.ConnectionState.WAITING_FOR_CONFIRM) {
			Dialogs.showChallenge(this, 0);
		}
	}

	/**
	 * Only a two-player list starts a game. Each player keeps its list index, and the one whose
	 * user id matches the local profile becomes HUMAN_LOCAL. For example, if onlinePlayers[1] is
	 * the local user, players[1] is local and players[0] remote.
	 */
	@Override
	public void onGameStart(OnlinePlayer[] onlinePlayers, String token) {
		Logger.debug("MainActivity", "onGameStart: " + onlinePlayers[0].getDisplayName()
				+ " v " + onlinePlayers[1].getDisplayName() + " [" + token + "]");

		// create players and start game
		if (onlinePlayers.length == 2) {
			Player[] players = new Player[onlinePlayers.length];
			for (int i = 0; i < onlinePlayers.length; i++) {
				Player.PlayerType type = (onlinePlayers[i].getUserId() == user
						.getUserId()) ? Player.PlayerType.HUMAN_LOCAL
						: Player.PlayerType.HUMAN_REMOTE;
				players[i] = new Player(i, onlinePlayers[i].getName(), type,
						onlinePlayers[i].getStars(), onlinePlayers[i].getRating(),
						onlinePlayers[i].getUserId());
			}

			// save user properties
			gameRecords.updateProfile();
			// The ratings of both sides are saved before the game view opens.
			int localRating = Player.findHumanLocal(players).getRating();
			int remoteRating = Player.findHumanRemote(players).getRating();
			gameRecords.savePrematureState(localRating, remoteRating);
			gameRecords.saveProperties();

			// Mode 2 marks an online game.
			startGame(2, players, OnlinePlayer.gameToken(onlinePlayers));
		}
	}

	@Override
	public void onChatMessage(String message) {
	}

	/**
	 * Each call creates a new connection and stores it in serviceConnection. The action is null or
	 * one of the package's CONNECTED, PROPOSE or ACCEPT intents; it decides what happens once the
	 * service connects.
	 */
	void bindMultiplayerService(final String action) {
		Logger.info("MainActivity", "doBindService action=" + action);
		serviceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				Logger.info("MainActivity", "onServiceConnected");
				// the service is local, so its binder gives direct access to
				// the service object
				multiplayerService = ((MultiplayerService.LocalBinder) service).getService();
				multiplayerService.setEventHandler(MainActivity.this);

				if (properties != null) {
					String host = properties.getProperty("mpf.h");
					String portStr = properties.getProperty("mpf.p");
					// A missing mpf.p gives port 0; a value such as "1234" gives 1234. Game
					// parameters are set only when mpf.h is present.
					int port = (portStr != null) ? Integer.parseInt(portStr)
							: 0;
					String name = properties.getProperty("mpf.s");
					String conference = properties.getProperty("mpf.c");
					if (host != null)
						multiplayerService.setGameParams(host, port, name,
								conference);

					String room = properties.getProperty("mpf.r");
					if (room != null)
						multiplayerService.setRoomName(room);
				}

				// start or accept proposal
				if (action != null
						&& action.equals(getPackageName() + ".PROPOSE"))
					getMultiplayerService().startGame();
				else if (action != null
						&& action.equals(getPackageName() + ".ACCEPT"))
					getMultiplayerService().acceptProposal();

				// refresh view
				PlayOnlineView playView = (PlayOnlineView) findViewById(R.id.PlayOnlineView);
				if (playView != null)
					playView.requestRefresh();
			}

			// Only the event handler is detached; the multiplayerService reference is kept.
			public void onServiceDisconnected(ComponentName className) {
				Logger.info("MainActivity", "onServiceDisconnected");
				multiplayerService.setEventHandler(null);
			}
		};

		// bind to the multiplayer service by its explicit class
		bindService(new Intent(MainActivity.this, MultiplayerService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Detaches this activity as event handler before unbinding, so no further callbacks arrive
	 * here, then clears the field so a later call can bind again.
	 */
	void unbindMultiplayerService() {
		Logger.info("MainActivity", "doUnbindService  serviceConnection="
				+ serviceConnection);
		if (serviceConnection != null) {
			if (multiplayerService != null)
				multiplayerService.setEventHandler(null);

			// Detach our existing connection.
			unbindService(serviceConnection);
			serviceConnection = null;
		}
	}

	public void exitGame() {
		Logger.debug("MainActivity", "Exit Game");

		// finish leads to onDestroy, which unbinds the service.
		finish();
	}

	public AdHandler getAdManager() {
		return adManager;
	}

	public LinkBuilder getWebUrls() {
		return webUrls;
	}

	public GameProtocol getGameProtocol() {
		return gameProtocol;
	}

	public HiScoreHandler getHiScoreHandler() {
		return hiScoreHandler;
	}

	/**
	 * The order matters: the no-title feature is requested before setContentView, and every
	 * collaborator is built before any screen is shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// fetch display dimensions
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// get connectivity manager
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// init ad manager and web url builder
		adManager = new AdHandler(this);
		webUrls = new LinkBuilder(this);

		// create screen navigator
		viewNavigator = new TransitionHandler(this);

		// get saved preferences
		SharedPreferences prefs = getSharedPreferences("preferences",
				MODE_PRIVATE);

		String version = prefs.getString("version", null);
		if (version == null || !version.equals(App.versionName)) {
			// app updated
			Logger.info("MainActivity", "Detected upgrade to version "
					+ App.versionName);
		}

		long userid = prefs.getLong("userid", 0L);
		String username = prefs.getString("username", null);
		String useremail = prefs.getString("useremail", "");
		// Without a saved id, the hex ANDROID_ID is parsed; for example "1f" becomes 31. A value
		// that isn't hex, or a 16-digit one above Long.MAX_VALUE, throws NumberFormatException,
		// which is logged, and the id then comes from Math.random().
		deviceId = prefs.getLong("deviceId", 0L);
		// read android_id from device
		if (deviceId == 0L) {
			String androidId = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (androidId != null) {
				try {
					deviceId = Long.parseLong(androidId, 16);
				} catch (NumberFormatException x) {
					Logger.debug("MainActivity", "Error parsing android_id "
							+ androidId);
				}
			}
			if (deviceId == 0L)
				deviceId = (long) (Math.random() * Integer.MIN_VALUE);
			Logger.debug("MainActivity", "created deviceId=" + deviceId);
		}

		settings.setSoundEnabled(prefs.getBoolean("soundEnabled", settings
				.isSoundEnabled()));
		settings.setVibrateEnabled(prefs.getBoolean("vibrateEnabled", settings
				.isVibrateEnabled()));
		settings.setInternalNotification(prefs.getBoolean("mpNotificationInternal",
				settings.isInternalNotification()));

		for (AdHandler.AdType t : AdHandler.AdType.values()) {
			// -1 means no priority was saved for that type, so the AdHandler's own default stays.
			int priority = prefs.getInt("adType_" + t.name(), -1);
			if (priority >= 0) {
				adManager.setPriority(t, priority);
			}
		}
		String appsAvailable = prefs.getString("appsAvailable", null);
		if (appsAvailable != null)
			adManager.setAppsAvailable(appsAvailable);
		recentChanges = prefs.getString("recentChanges", null);
		secureServer = prefs.getString("secureServer",
				"https://games.example/");

		// create user profile
		if (userid != 0L) {
			// userid available if user registered
			user = new PlayerProfile(userid, username, useremail);
		} else {
			// otherwise use deviceId
			user = new PlayerProfile(deviceId, username);
		}

		GregorianCalendar offerDate = new GregorianCalendar(2011,
				Calendar.JUNE, 15);
		GregorianCalendar today = new GregorianCalendar();
		today.after(offerDate);

		// load user properties
		gameRecords = new UserPropertiesManager(this);

		// Lets the hardware volume keys control the music stream the app's sounds use.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// enable SMACK library
		new AndroidSmackInitializer().initialize();

		hiScoreHandler = new HiScoreHandler(this);
		winnerSound = MediaPlayer.create(this, R.raw.winner);
		loserSound = MediaPlayer.create(this, R.raw.loser);

		// Start services
		startService(new Intent(this, MultiplayerService.class));

		// The show methods find views inside this layout, so it must be set before them.
		setContentView(R.layout.main);

		// get intent and display state
		final String action = getIntent().getAction();
		// Launches from the service's CONNECTED, PROPOSE or ACCEPT intents bind with that action
		// and open the online screen; any other launch shows the intro, which fetches properties
		// itself.
		if (action != null
				&& (action.equals(getPackageName() + ".CONNECTED")
						|| action.equals(getPackageName() + ".PROPOSE") || action
						.equals(getPackageName() + ".ACCEPT"))) {
			bindMultiplayerService(action);
			showPlayOnline();

			// get properties if not already available
			if (properties == null) {
				hiScoreHandler.fetchProperties();
			}
		} else {
			// display intro screen
			showIntro();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, ITEM_INFO, 0, getResources().getString(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, ITEM_OPTIONS, 1,
				getResources().getString(R.string.options)).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0, ITEM_MORE, 2, getResources().getString(R.string.more))
				.setIcon(R.drawable.menu_sp);
		menu.add(0, ITEM_WEBPAGE, 3,
				getResources().getString(R.string.view_website)).setIcon(
				android.R.drawable.ic_menu_view);
		menu.add(0, ITEM_RESET, 4, getResources().getString(R.string.reset))
				.setIcon(android.R.drawable.ic_menu_revert);
		menu.add(0, ITEM_EXIT, 5, getResources().getString(R.string.exit))
				.setIcon(R.drawable.menu_exit);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case ITEM_INFO:
			showHelp();
			return true;
		case ITEM_OPTIONS:
			showOptions();
			return true;
		case ITEM_MORE:
			showMore();
			return true;
		case ITEM_WEBPAGE:
			openUri("/webpage", webUrls.getWebpageUri());
			return true;
		// Reset only returns to the intro screen.
		case ITEM_RESET:
			showIntro();
			return true;
		case ITEM_EXIT:
			exitGame();
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinds first; the service is stopped only when its lobby connection is disconnected, so
		// an active session keeps running after the activity closes.
		unbindMultiplayerService();
		if (multiplayerService != null
				&& multiplayerService.getConnectionState() == LobbyClient.ConnectionState.DISCONNECTED) {
			multiplayerService.stopSelf();
		}
		adManager.destroy();

		((App) getApplication()).dispatchTracker();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back key pressed
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			// if playing
			GameView gameView = (GameView) findViewById(R.id.GameView);
			if (gameView != null) {
				// if back button pressed twice within 4"
				long now = System.currentTimeMillis();
				// Two presses within 4000 ms leave the game. For example, presses at 10000 and
				// 12500 ms leave (2500 ms apart); a press at 15000 after one at 10000 (5000 ms)
				// only shows the toast again. Each press updates lastBackTime.
				if (now - lastBackTime < 4000) {
					// leave game
					gameView.leaveGame();
				} else {
					// else, notify user
					postToast("Press BACK again to exit");
				}
				lastBackTime = now;
				return true;
			} else {
				// if not on intro screen
				View introView = findViewById(R.id.IntroView);
				// Outside a game, BACK returns to the intro from any other screen and exits from
				// the intro itself.
				if (introView == null) {
					// return to intro screen
					showIntro();
					return true;
				} else {
					// if intro view, exit
					introView = findViewById(R.id.IntroView);
					if (introView != null) {
						exitGame();
						return true;
					}
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Same actions as at launch, but no bind happens here; it relies on an earlier bind having
		// set multiplayerService.
		String action = intent.getAction();
		Logger.info("MainActivity", "onNewIntent action=" + action);

		if (action != null
				&& (action.equals(getPackageName() + ".CONNECTED")
						|| action.equals(getPackageName() + ".PROPOSE")
						|| action.equals(getPackageName() + ".ACCEPT"))) {

			showPlayOnline();

			if (action.equals(getPackageName() + ".PROPOSE"))
				getMultiplayerService().startGame();
			else if (action.equals(getPackageName() + ".ACCEPT"))
				getMultiplayerService().acceptProposal();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// stop game resources
		GameView gameView = (GameView) findViewById(R.id.GameView);
		if (gameView != null) {
			gameView.setActivityRunning(false);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// restart game resources
		GameView gameView = (GameView) findViewById(R.id.GameView);
		if (gameView != null) {
			gameView.setActivityRunning(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Writes settings, ids, ad priorities and server values on every stop. commit writes
		// synchronously, and a null string removes its key.
		SharedPreferences prefs = getSharedPreferences("preferences",
				MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		prefsEditor.putString("version", App.versionName);
		prefsEditor.putString("username", user.getUsername());
		prefsEditor.putLong("userid", user.getUserId());
		prefsEditor.putLong("deviceId", deviceId);
		prefsEditor.putBoolean("soundEnabled", settings.isSoundEnabled());
		prefsEditor.putBoolean("vibrateEnabled", settings.isVibrateEnabled());
		prefsEditor.putBoolean("mpNotificationInternal",
				settings.isInternalNotification());

		for (AdHandler.AdType t : AdHandler.AdType.values()) {
			prefsEditor.putInt("adType_" + t.name(),
					adManager.getPriority(t));
		}
		prefsEditor.putString("appsAvailable", adManager.getAppsAvailable());

		prefsEditor.putString("recentChanges", recentChanges);
		prefsEditor.putString("secureServer", secureServer);

		prefsEditor.commit();
	}

}
