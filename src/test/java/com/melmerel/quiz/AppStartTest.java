package com.melmerel.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import hiscoreserver.HiScoreServer;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would: App, then MainActivity, which shows the intro screen and asks
 * the hi-score server (its stand-in) for the server properties. Also the README's start command:
 * it writes what the screen shows to target/intro.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @AfterClass
    public static void stopServer() {
        HiScoreServer.stop();
    }

    @Test
    public void startShowsIntroWithItsEightButtons() throws Exception {
        HiScoreServer.start();
        TestHost.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100 && activity.getProperties() == null; i++) {
            Thread.sleep(100);
            TestHost.idle(100);
        }
        assertNotNull("server properties applied", activity.getProperties());
        TestHost.settle(activity);
        assertEquals("Quiz", App.appName);
        assertEquals("1.0", App.versionName);
        assertNotNull(App.tracker);

        View intro = activity.findViewById(R.id.IntroView);
        assertNotNull(intro);
        List<Button> buttons = new ArrayList<Button>();
        collectButtons(intro, buttons);
        assertEquals(8, buttons.size());
        for (Button b : buttons)
            assertTrue(b.hasOnClickListeners());

        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/intro.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectButtons(View view, List<Button> buttons) {
        if (view instanceof Button)
            buttons.add((Button) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectButtons(((ViewGroup) view).getChildAt(i), buttons);
    }
}
