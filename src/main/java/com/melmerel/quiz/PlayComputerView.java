/*
 * Sets up the screen for playing against the computer, where each of six buttons starts a
 * two-player game between the local profile and a computer player. The number each button passes
 * as the computer player's fourth constructor argument is the same index that picks its label from
 * skillNames. Buttons 2 to 5 are enabled, and button 6 is shown, only when the store holds a true
 * flag for the level below, read once when initView runs. initView must run after the child views
 * exist, since it finds them by id and calls into the activity kept by the constructor.
 */
package com.melmerel.quiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.quiz.Achievement;
import app.quiz.Player;
import app.quiz.render.Logger;

import model.PlayerProfile;
import model.PropertyStore;

public class PlayComputerView extends LinearLayout {
	private MainActivity activity;
	/**
	 * Index 0 is empty so that each label's index matches its button number and the computer's
	 * fourth argument, e.g. skillNames[3] "Smart" labels button_play_computer_3, which passes 3.
	 */
	public static final String[] skillNames = { "", "Easy", "Moderate", "Smart", "Intelligent", "Genius", "Godlike" };	

	/**
	 * Enabled and visible states are computed only here, so a newly unlocked level shows only
	 * after initView runs again.
	 */
	public void initView() {
		Logger.info("PlayComputerView", "init PlayComputerView");
	
		ImageView image = (ImageView) findViewById(R.id.image_title);
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				activity.showIntro();
			}
		});		
		
		// Both are read once; the listeners capture this same profile object, so its name and id
		// are read at click time, while the unlock flags stay as read now.
		final PlayerProfile profile = activity.getPlayerProfile();
		final PropertyStore props = activity.getGameRecords().getStore();
		
		// Level 1 is never disabled or hidden, so a game against the computer is always available.
		Button button = (Button) findViewById(R.id.button_play_computer_1);
		button.setText(skillNames[1]);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Player[] players = new Player[2];
				// The human always takes slot 0 and the computer slot 1 with id 0L; both get the
				// same fifth value 1500.
				players[0] = new Player(0, profile.getName(), Player.PlayerType.HUMAN_LOCAL, 0, 1500, profile.getId());
				players[1] = new Player(1, "Computer", Player.PlayerType.COMPUTER, 1, 1500, 0L);
				// Every button calls startGame with the same first and third arguments; only the
				// computer's fourth argument differs between them.
				activity.startGame(1, players, null);
			}
		});
		
		// higher skill levels are unlocked by the COMP_SKILL achievement of the level below
		button = (Button) findViewById(R.id.button_play_computer_2);
		button.setText(skillNames[2]);		
		// Enum name() yields the constant's name, so this key is "user.COMP_SKILL.1"; button 5
		// checks "user.COMP_SKILL.4".
		button.setEnabled(props.getBoolean("user."+Achievement.AchievementType.COMP_SKILL.name()+".1"));
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Player[] players = new Player[2];
				players[0] = new Player(0, profile.getName(), Player.PlayerType.HUMAN_LOCAL, 0, 1500, profile.getId());
				players[1] = new Player(1, "Computer", Player.PlayerType.COMPUTER, 2, 1500, 0L);
				activity.startGame(1, players, null);
			}
		});	
		
		button = (Button) findViewById(R.id.button_play_computer_3);
		button.setText(skillNames[3]);		
		button.setEnabled(props.getBoolean("user."+Achievement.AchievementType.COMP_SKILL.name()+".2"));
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Player[] players = new Player[2];
				players[0] = new Player(0, profile.getName(), Player.PlayerType.HUMAN_LOCAL, 0, 1500, profile.getId());
				players[1] = new Player(1, "Computer", Player.PlayerType.COMPUTER, 3, 1500, 0L);
				activity.startGame(1, players, null);
			}
		});	
		
		button = (Button) findViewById(R.id.button_play_computer_4);
		button.setText(skillNames[4]);		
		button.setEnabled(props.getBoolean("user."+Achievement.AchievementType.COMP_SKILL.name()+".3"));
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Player[] players = new Player[2];
				players[0] = new Player(0, profile.getName(), Player.PlayerType.HUMAN_LOCAL, 0, 1500, profile.getId());
				players[1] = new Player(1, "Computer", Player.PlayerType.COMPUTER, 4, 1500, 0L);
				activity.startGame(1, players, null);
			}
		});	
		
		button = (Button) findViewById(R.id.button_play_computer_5);
		button.setText(skillNames[5]);		
		button.setEnabled(props.getBoolean("user."+Achievement.AchievementType.COMP_SKILL.name()+".4"));
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Player[] players = new Player[2];
				players[0] = new Player(0, profile.getName(), Player.PlayerType.HUMAN_LOCAL, 0, 1500, profile.getId());
				players[1] = new Player(1, "Computer", Player.PlayerType.COMPUTER, 5, 1500, 0L);
				activity.startGame(1, players, null);
			}
		});
		
		button = (Button) findViewById(R.id.button_play_computer_6);
		button.setText(skillNames[6]);		
		// Unlike levels 2 to 5, which stay visible but disabled, level 6 is removed with GONE so
		// the layout keeps no space for it until unlocked.
		button.setVisibility(props.getBoolean("user."+Achievement.AchievementType.COMP_SKILL.name()+".5") ? View.VISIBLE : View.GONE);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{				
				Player[] players = new Player[2];
				players[0] = new Player(0, profile.getName(), Player.PlayerType.HUMAN_LOCAL, 0, 1500, profile.getId());
				players[1] = new Player(1, "Computer", Player.PlayerType.COMPUTER, 6, 1500, 0L);
				activity.startGame(1, players, null);
			}
		});	
	}
	
	public PlayComputerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// activity stays null for any other context, and initView calls it without a check, so
		// this view needs a MainActivity context.
		if (context instanceof MainActivity) {
			activity = (MainActivity) context;
		}
	}	
}
