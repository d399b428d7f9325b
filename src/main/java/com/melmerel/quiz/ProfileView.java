/*
 * Shows the player's profile: the name, played, won and drawn counts, a star rating image, and a
 * table of achievement icons six to a row, each opening a dialog with its progress. Counts and
 * stars come from the game records store and are skipped when the store is null. refreshName is
 * public so the name line can be redrawn alone, e.g. after the name entry dialog.
 */
package com.melmerel.quiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.List;

import app.quiz.Achievement;
import app.quiz.render.Logger;

import model.PlayerProfile;
import model.PropertyStore;

public class ProfileView extends LinearLayout {
	private MainActivity activity;
 
	/**
	 * Progress is looked up at click time, so the dialog shows the current value rather than one
	 * captured when the table was built.
	 */
	private void showAchievement(Achievement achievement) {
		String progress = activity.getGameRecords().getValue(achievement);
		Dialogs.showAchievement(activity, achievement, false, progress);
	}

	public void initView() {
		Logger.info("ProfileView", "init ProfileView");
		
		Button button = (Button) findViewById(R.id.button_back);		
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	 {
				activity.showIntro();
			}
		});
		
		ImageView image = (ImageView) findViewById(R.id.image_title);		
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	 {
				activity.showIntro();
			}
		});
		
		button = (Button) findViewById(R.id.button_edit_name);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	 {
				Dialogs.showNameEntry(activity);
			}
		});
		
		PropertyStore user = activity.getGameRecords().getStore();
		
		refreshName();

		TextView stats = (TextView) findViewById(R.id.profile_stats);
		if (user != null) {
			// Missing keys count as 0, so a new profile shows "Played 0" and looks up
			// "achieve_star0".
			int played = user.getInt("user.pld", 0);
			int won = user.getInt("user.won", 0);
			int drawn = user.getInt("user.drawn", 0);
			stats.setText("Played " + played + "\nWon " + won + "  Drawn " + drawn);
			
			int stars = user.getInt("user.stars", 0);
			// With stars 3 this gives "achieve_star3"; getIdentifier returns 0 when no such
			// drawable exists, and then neither the rating image nor its label is set.
			String imgName = MessageFormat.format("achieve_star{0}", stars);
			int id = getResources().getIdentifier(imgName, "drawable", activity.getPackageName());
			if (id > 0) {
				TextView text = (TextView) findViewById(R.id.profile_stars_text);
				text.setText("Current\nRating");	
				image = (ImageView) findViewById(R.id.profile_stars); 
				image.setImageResource(id);
			}
		}

		TableLayout table = (TableLayout) findViewById(R.id.achieve_table);		
		
		TableRow row = null;
		int count = 0;
		int row_count = 0;
		List<Achievement> achieves = activity.getGameRecords().getAchievements();
		
		for (final Achievement achievement : achieves) {
			int id = getResources().getIdentifier(achievement.getResourceKey(), "drawable", activity.getPackageName());
			// Achievements with no matching drawable are skipped entirely and not counted, so they
			// leave no gap in the rows.
			if (id > 0) {
				ImageView achievementIcon = new ImageView(activity);
				achievementIcon.setImageResource(id);
				achievementIcon.setPadding(3, 3, 3, 0);
				achievementIcon.setClickable(true);
				achievementIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showAchievement(achievement);
					}
				});
				
				// start a new table row after every six achievement images
				count++;
				// count 1 exceeds 0 and opens row 1; counts 2 to 6 do not exceed 6; count 7
				// exceeds 6 and opens row 2, and so on.
				if (count > 6*row_count) {
					row = new TableRow(activity);
					table.addView(row);
					row_count++;					
				}
				if (row != null) {
					row.addView(achievementIcon);
				}					
			}
		}
	}

	/**
	 * Reads the name from the profile on each call, so calling it again shows any name changed
	 * since initView.
	 */
	public void refreshName() {
		PlayerProfile profile = activity.getPlayerProfile();
		TextView username = (TextView) findViewById(R.id.text_player_name);
		username.setText(profile.getName());		
	}
	
	public ProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context instanceof MainActivity) {
			activity = (MainActivity) context;
		}		
	}	
	
}
