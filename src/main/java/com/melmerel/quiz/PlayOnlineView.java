/*
 * Shows the state of the multiplayer lobby connection as a status text, an LED image and the
 * enabled state of the connect, disconnect and accept buttons. refreshStatus maps the service's
 * current ConnectionState to these three outputs, and setStatus applies the text and image.
 * initView wires the buttons and does the first refresh directly; later refreshes go through
 * requestRefresh, which posts to a Handler so that refreshStatus runs on that handler's thread.
 * The accept button chooses between starting and accepting a game by reading the same state again
 * at click time.
 */
package com.melmerel.quiz;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Properties;

import app.lobby.LobbyClient;
import app.quiz.render.Logger;

public class PlayOnlineView extends LinearLayout {
	private MainActivity activity;
	
	/**
	 * A Handler built with no arguments binds to the Looper of the thread that constructs this
	 * view, so requestRefresh may be called from any thread while the view updates stay on that
	 * one.
	 */
	private StatusHandler handler = new StatusHandler();
	/**
	 * Loaded once in the constructor; setStatus compares against redLed by reference, so callers
	 * must pass these exact objects.
	 */
	private Drawable redLed; 
	private Drawable orangeLed; 
	private Drawable greenLed; 
	private Drawable offLed; 
	
	/**
	 * The listener is only ever added, never removed, so once the status reads EXPIRED a tap on
	 * the status view keeps opening the expired dialog.
	 */
	private void setExpiredAction(String expiredText) {
		View img= findViewById(R.id.play_online_status);
		if (img != null && expiredText.equals("EXPIRED")) {
			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)	 {
					Dialogs.showExpired(activity);
				}
			});
		}
	}
	
	/**
	 * Each lookup is null-checked, so this also works on layouts that lack any of the three
	 * buttons.
	 */
	private void setButtonsEnabled(boolean connect, boolean disconnect, boolean accept) {
		View button = findViewById(R.id.button_connect);
		if (button != null) {
			button.setEnabled(connect);
		}
		button = findViewById(R.id.button_disconnect);
		if (button != null) {
			button.setEnabled(disconnect);
		}
		button = findViewById(R.id.button_accept);
		if (button != null) {
			button.setEnabled(accept);
		}
	}	
	
	private void setStatus(String message, Drawable img) {
		TextView status = (TextView) findViewById(R.id.play_online_status_text);
		if (status != null) {
			status.setText(message);
		}

		View ledimg = findViewById(R.id.play_online_status_img);

		// the red LED blinks, the others are shown steadily
		if (img == redLed) {
			// Red repeats 600 ms on and 400 ms off because setOneShot(false) loops it; a new
			// AnimationDrawable is built on every red update.
			AnimationDrawable anim = new AnimationDrawable();
			anim.addFrame(img, 600);
			anim.addFrame(offLed, 400);			
			anim.setOneShot(false);
			ledimg.setBackgroundDrawable(anim);
			anim.start();
		}
		else {
			ledimg.setBackgroundDrawable(img);
		}
	}
	
	/**
	 * Does nothing while the service is null; connect is enabled only when disconnected with
	 * "mpf.1" set, and accept only in the two WAITING_FOR_USER states handled by the accept
	 * listener.
	 */
	private void refreshStatus() {
		if (activity.getMultiplayerService() != null) {
			LobbyClient.ConnectionState state = activity.getMultiplayerService().getConnectionState();
			String message = null;
			Drawable img = null;
			if (state == LobbyClient.ConnectionState.DISCONNECTED) {
				// In the disconnected state the activity's properties choose the text: "mpf.0"
				// wins over "mpf.1", e.g. only "mpf.1"="Ready" gives "Status: Ready" with connect
				// enabled, and neither gives "Status: Disconnected" with every button disabled.
				Properties props = activity.getProperties();				
				if (props != null && props.getProperty("mpf.i") != null) {
					if (props.getProperty("mpf.i").equals("EXPIRED")) {
						setExpiredAction("EXPIRED");
					}
				}
				if (props != null && props.getProperty("mpf.0") != null) {
					setButtonsEnabled(false, false, false);
					message = "Status: " + props.getProperty("mpf.0");
				}
				else if (props != null && props.getProperty("mpf.1") != null) {
					setButtonsEnabled(true, false, false);
					message = "Status: " + props.getProperty("mpf.1");
				}
				else {
					setButtonsEnabled(false, false, false);
					message = "Status: Disconnected";
				}
				img = offLed;
			}
			else if (state == LobbyClient.ConnectionState.CONNECTING) {
				setButtonsEnabled(false, false, false);
				message = "Status: " + activity.getString(R.string.multiplayer_connecting);
				img = orangeLed;
			}
			else if (state == LobbyClient.ConnectionState.CONNECTED ||
							state == LobbyClient.ConnectionState.WAITING_FOR_OPPONENT) {
				setButtonsEnabled(false, true, false);
				message = "Status: " + activity.getString(R.string.multiplayer_wait_available);
				img = greenLed;
			}
			else if (state == LobbyClient.ConnectionState.WAITING_FOR_USER_PROPOSE ||
							state == LobbyClient.ConnectionState.WAITING_FOR_USER_ACCEPT) {
				setButtonsEnabled(false, true, true);
				message = "Status: " + activity.getString(R.string.multiplayer_found_notification);
				img = redLed;
			}
			else if (state == LobbyClient.ConnectionState.WAITING_FOR_ACCEPT ||
							state == LobbyClient.ConnectionState.WAITING_FOR_CONFIRM) {
				setButtonsEnabled(false, true, false);
				message = "Status: " + activity.getString(R.string.multiplayer_wait_response);
				img = redLed;
			}
			else if (state == LobbyClient.ConnectionState.WAITING_FOR_START) {
				setButtonsEnabled(false, false, false);
				message = "Status: " + activity.getString(R.string.multiplayer_wait_start);
				img = redLed;
			}
			else {
				// A state not listed above leaves the text, LED and buttons exactly as the last
				// refresh set them.
				return;
			}

			setStatus(message, img);
		}
	}
	
	public void initView() {
		Logger.info("PlayOnlineView", "init PlayOnlineView");

		ImageView image = (ImageView) findViewById(R.id.image_title);
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				activity.showIntro();
			}
		});		

		Button button = (Button) findViewById(R.id.button_play_online_help);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	 {
				Dialogs.showMessage(activity, App.appName, R.drawable.twophones,
						activity.getString(R.string.play_online_help_text), 1);
			}
		});

		View connButton = findViewById(R.id.button_connect);
		View discButton = findViewById(R.id.button_disconnect);
		View acceptButton = findViewById(R.id.button_accept);
		View backButton = findViewById(R.id.button_back);
		View gamesButton = findViewById(R.id.button_online_games);

		// On that market build the online games button is hidden, though its listener below is
		// still attached.
		if (App.marketName.equals("blackberry")) {
			gamesButton.setVisibility(GONE);
		}
		
		connButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	 {
				// Without a player name the entry dialog is shown instead and no game is proposed;
				// the user has to press connect again afterwards.
				if (activity.getPlayerProfile().hasName() == false) {
					Dialogs.showNameEntry(activity);
					return;
				}
				activity.proposeMultiplayerGame();
			}
		});	

		discButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	 {
				activity.disconnectMultiplayer();
			}
		});	
		
		acceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	 {
				if (activity.getMultiplayerService() != null) {
					// In any other state the tap does nothing, even if the button was left enabled
					// by an earlier refresh.
					if (activity.getMultiplayerService().getConnectionState() == LobbyClient.ConnectionState.WAITING_FOR_USER_PROPOSE) {
						activity.getMultiplayerService().startGame();
					}
					else if (activity.getMultiplayerService().getConnectionState() == LobbyClient.ConnectionState.WAITING_FOR_USER_ACCEPT) {
						activity.getMultiplayerService().acceptProposal();
					}
				}
			}
		});	
		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	 {
				activity.showIntro();
			}
		});	

		gamesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)	{
				activity.showOnlineGames();
			}
		});	
	
		// This first refresh runs directly on the calling thread, not through the handler.
		refreshStatus();		
	}
	

	public void requestRefresh() {
		// The message carries no data and handleMessage ignores it, so each call queues exactly
		// one more refresh; several calls queue several refreshes.
		handler.sendMessage(Message.obtain());
	}
	
	private class StatusHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			refreshStatus();
		}
	}
	
	public PlayOnlineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context instanceof MainActivity) {
			activity = (MainActivity) context;
		}
		redLed = getResources().getDrawable(R.drawable.led_red);		
		orangeLed = getResources().getDrawable(R.drawable.led_orange);		
		greenLed = getResources().getDrawable(R.drawable.led_green);		
		offLed = getResources().getDrawable(R.drawable.led_off);		
	}	
	
}
