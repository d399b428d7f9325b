package com.melmerel.quiz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.quiz.Achievement;

/**
 * The app's dialogs, shown on the activity. Every method may be called from any thread: the dialog
 * is built on the UI thread, and nothing is shown once the activity is finishing.
 */
public class Dialogs {

	private Dialogs() {
	}

	private static void onUiThread(final MainActivity activity, final Runnable r) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (!activity.isFinishing())
					r.run();
			}
		});
	}

	/**
	 * Shows a finished game's result and offers to submit it online. The score is kept on the
	 * device whichever button is chosen (or when the dialog is cancelled), and sent only on Submit.
	 * Kind 0 is single player (score and correct answers); kind 1 a win against the computer,
	 * where score is the computer's skill, level the local result and token "local-remote".
	 */
	public static void showScoreSubmit(final MainActivity activity, final int score,
			final int level, final String token, final int kind) {
		onUiThread(activity, new Runnable() {
			public void run() {
				String message;
				if (kind == 1) {
					String skill = (score >= 0 && score < PlayComputerView.skillNames.length)
							? PlayComputerView.skillNames[score] : String.valueOf(score);
					message = "You beat the computer " + token + " at skill " + skill + ".";
				} else {
					message = "You scored " + score + " points with " + level + " correct answers.";
				}
				message += "\n\nSubmit your result to the online hi-scores?";

				// saves once, whichever way the dialog closes
				final boolean[] saved = new boolean[1];
				class Saver implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
					private final boolean submit;
					Saver(boolean submit) {
						this.submit = submit;
					}
					public void onClick(DialogInterface dialog, int which) {
						save();
					}
					public void onCancel(DialogInterface dialog) {
						save();
					}
					private void save() {
						if (saved[0])
							return;
						saved[0] = true;
						activity.getHiScoreHandler().saveScore(activity.getPlayerProfile(), score, level,
								token, kind, submit);
					}
				}
				new AlertDialog.Builder(activity)
						.setTitle(kind == 1 ? "You won!" : "Game over")
						.setIcon(R.drawable.icon)
						.setMessage(message)
						.setPositiveButton("Submit", new Saver(true))
						.setNegativeButton("Keep on device", new Saver(false))
						.setOnCancelListener(new Saver(false))
						.show();
			}
		});
	}

	/**
	 * Asks for the player's name. An empty name is refused and the dialog stays open; an accepted
	 * one is stored in the profile (MainActivity saves it in onStop) and shown on the profile
	 * screen if it is open.
	 */
	public static void showNameEntry(final MainActivity activity) {
		onUiThread(activity, new Runnable() {
			public void run() {
				final EditText input = new EditText(activity);
				input.setSingleLine(true);
				input.setHint("Your name");
				if (activity.getPlayerProfile().hasName())
					input.setText(activity.getPlayerProfile().getUsername());
				final AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle("Enter your name")
						.setView(input)
						.setPositiveButton(android.R.string.ok, null)
						.setNegativeButton(android.R.string.cancel, null)
						.show();
				// set after show, so a refused name does not close the dialog
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								String name = input.getText().toString().trim();
								if (name.length() == 0) {
									Toast.makeText(activity, "Please enter a name",
											Toast.LENGTH_SHORT).show();
									return;
								}
								activity.getPlayerProfile().setUsername(name);
								ProfileView profileView = (ProfileView) activity
										.findViewById(R.id.ProfileView);
								if (profileView != null)
									profileView.refreshName();
								dialog.dismiss();
							}
						});
			}
		});
	}

	/**
	 * Shows an achievement's image, description and, when known, the progress towards it (already
	 * formatted, as UserPropertiesManager.getValue gives it).
	 */
	public static void showAchievement(final MainActivity activity, final Achievement achievement,
			final boolean isNew, final String progress) {
		onUiThread(activity, new Runnable() {
			public void run() {
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(20, 20, 20, 20);
				int id = activity.getResources().getIdentifier(achievement.getResourceKey(),
						"drawable", activity.getPackageName());
				if (id > 0) {
					ImageView image = new ImageView(activity);
					image.setImageResource(id);
					layout.addView(image);
				}
				TextView text = new TextView(activity);
				String s = achievement.getDescription();
				if (progress != null)
					s += "\n" + progress;
				text.setText(s);
				layout.addView(text);
				new AlertDialog.Builder(activity)
						.setTitle(isNew ? "New achievement!" : "Achievement")
						.setView(layout)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}

	/**
	 * Kind 0 is a short notice; kind 1 a longer help text, shown scrollable with its links
	 * clickable.
	 */
	public static void showMessage(final MainActivity activity, final String title,
			final int iconRes, final String message, final int kind) {
		onUiThread(activity, new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle(title)
						.setIcon(iconRes)
						.setPositiveButton(android.R.string.ok, null);
				if (kind == 1) {
					TextView text = new TextView(activity);
					text.setPadding(20, 20, 20, 20);
					text.setText(message);
					Linkify.addLinks(text, Linkify.WEB_URLS);
					ScrollView scroll = new ScrollView(activity);
					scroll.addView(text);
					builder.setView(scroll);
				} else {
					builder.setMessage(message);
				}
				builder.show();
			}
		});
	}

	/**
	 * Tells the player that a challenge ended without a game. Kind 0, an online challenge, is the
	 * only kind there is.
	 */
	public static void showChallenge(final MainActivity activity, int kind) {
		showMessage(activity, "Challenge", R.drawable.twophones,
				"The challenge ended without a game.", 0);
	}

	/**
	 * This version has expired: the only way on is the app's market page.
	 */
	public static void showExpired(final MainActivity activity) {
		onUiThread(activity, new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle(App.appName)
						.setIcon(R.drawable.icon)
						.setMessage("This version has expired. Please install the latest version"
								+ " from the market.")
						.setPositiveButton("Market", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String pkg = activity.getPackageName();
								Uri uri = activity.getWebUrls().getMarketAppUri(pkg);
								if (uri == null)
									uri = activity.getWebUrls().getDefaultMarketAppUri(pkg);
								activity.openUri("/marketapp-" + pkg, uri);
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			}
		});
	}

	/**
	 * The app's version, market and player id.
	 */
	public static void showDebug(final MainActivity activity) {
		showMessage(activity, "Debug", R.drawable.icon, "Version: " + App.versionName
				+ "\nMarket: " + App.marketName
				+ "\nPlayer id: " + activity.getPlayerProfile().getUserId(), 0);
	}
}
