package com.melmerel.quiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

import com.melmerel.mpserver.MultiplayerService;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What a device gives the app that Robolectric, its host in the tests, does not by itself. */
public final class TestHost {

    private TestHost() {
    }

    /**
     * Lets MediaPlayer.create load the sounds, and binds MultiplayerService as the device binds a
     * local service (applyServerProperties binds it). Returns the service.
     */
    public static MultiplayerService prepare() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Application app = RuntimeEnvironment.getApplication();
        MultiplayerService service = Robolectric.setupService(MultiplayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MultiplayerService.class), service.onBind(null));
        return service;
    }

    /**
     * Runs posted work and ends the screen fade as drawn frames would (Robolectric draws none), so
     * TransitionHandler takes the next screen change.
     */
    public static void settle(Activity activity) {
        idle(500);
        Animation fade = ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getInAnimation();
        if (fade != null && !fade.hasEnded()) {
            fade.getTransformation(0, new Transformation());
            fade.getTransformation(Long.MAX_VALUE / 4, new Transformation());
        }
        idle(500);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
