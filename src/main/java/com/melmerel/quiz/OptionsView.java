/*
 * Shows the options screen. Two check boxes and a pair of radio buttons mirror the activity's
 * settings and write each change straight back. A listen icon plays a sample of the chosen
 * notification sound, and the back button returns to the intro. The sound pool is created in the
 * constructor, before inflation finishes, and released when the view leaves the window, so each
 * view owns one pool. Without a MainActivity context the sound still loads, but no controls are
 * wired.
 */
package com.melmerel.quiz;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class OptionsView extends LinearLayout {

    private MainActivity activity;

    private SoundPool soundPool;
    private int notifySoundId;

    public OptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof MainActivity)
            this.activity = (MainActivity) context;
        // load sounds
        this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        this.notifySoundId = soundPool.load(context, R.raw.notify_opponent_found, 1);
    }

    /** Each visit inflates a new view, so its sound pool is released when the view goes. */
    @Override
    protected void onDetachedFromWindow() {
        // After release the pool can no longer play, so the listen icon only works while the view
        // is attached.
        soundPool.release();
        super.onDetachedFromWindow();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        if (activity == null)
            return;
        // init enable sounds
        CheckBox enableSoundsCheckBox = (CheckBox) findViewById(R.id.optionEnableSoundsCheckBox);
        // The initial state is set before the listener is attached, so loading it does not write
        // the setting back.
        enableSoundsCheckBox.setChecked(activity.getSettings().isSoundEnabled());
        enableSoundsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.getSettings().setSoundEnabled(isChecked);
            }
        });
        // init enable vibrate
        CheckBox enableVibrateCheckBox = (CheckBox) findViewById(R.id.optionEnableVibrateCheckBox);
        enableVibrateCheckBox.setChecked(activity.getSettings().isVibrateEnabled());
        enableVibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.getSettings().setVibrateEnabled(isChecked);
            }
        });
        // init notification sound
        RadioButton internalSoundRadioButton = (RadioButton) findViewById(R.id.optionNotificationInternalRadio);
        RadioButton deviceSoundRadioButton = (RadioButton) findViewById(R.id.optionNotificationDeviceRadio);
        // One of the two radios is checked, chosen from the stored flag.
        if (activity.getSettings().isInternalNotification()) {
            internalSoundRadioButton.setChecked(true);
        } else {
            deviceSoundRadioButton.setChecked(true);
        }
        // Only the internal radio has a listener, so its checked state alone decides the stored
        // flag, and turning it off stores false.
        internalSoundRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.getSettings().setInternalNotification(isChecked);
            }
        });
        // sound sample
        ImageView listenImageView = (ImageView) findViewById(R.id.optionNotificationListen);
        listenImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The setting is read at tap time, so the sample follows the current radio choice.
                if (activity.getSettings().isInternalNotification()) {
                    // Half volume on both channels, lowest priority, no loop, normal playback
                    // rate.
                    soundPool.play(notifySoundId, 0.5f, 0.5f, 0, 0, 1f);
                } else {
                    Ringtone systemRingtone = RingtoneManager.getRingtone(activity,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    systemRingtone.play();
                }
            }
        });
        Button finishedButton = (Button) findViewById(R.id.button_back);
        finishedButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.showIntro();
            }
        });
    }
}
