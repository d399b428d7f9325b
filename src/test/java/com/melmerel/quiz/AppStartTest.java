/*
 * Starts a local hi-score server, then starts MainActivity and waits, pumping the looper, until
 * the server's properties have been applied. It then checks the app-wide fields, that every intro
 * button has a click listener, and that the intro's particle thread is gone once its surface is
 * destroyed. Last, it lays out and draws the whole window into a 360×640 bitmap and writes it to
 * target/intro.png. The server is started inside the test and stopped once after the class, by
 * stopServer.
 */
package com.melmerel.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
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
        // Runs after every test in the class, so the server started inside the test is stopped
        // even when an assertion fails.
        HiScoreServer.stop();
    }

    @Test
    public void startShowsIntroWithItsEightButtons() throws Exception {
        HiScoreServer.start();
        TestHost.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls at most 100 times. Each pass sleeps 100 ms of real time and advances TestHost by
        // 100 ms, giving the server's reply about 10 s to arrive on its thread and be applied on
        // the main thread.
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
        // collectButtons searches the whole tree, so buttons nested in layouts count toward the 8.
        collectButtons(intro, buttons);
        assertEquals(8, buttons.size());
        for (Button b : buttons)
            assertTrue(b.hasOnClickListeners());

        // With frames of 300 ms, as on a device, the particle thread is mid-frame when its surface
        // goes; it has ended once surfaceDestroyed returns.
        IntroBackgroundView particles = (IntroBackgroundView) activity.findViewById(R.id.IntroBackgroundView);
        Field holder = IntroBackgroundView.class.getDeclaredField("holder");
        holder.setAccessible(true);
        // Every SurfaceHolder call on the proxy sleeps six times 50 ms, about 300 ms in all. An
        // interrupt that arrives during a sleep is remembered and set again after the loop, so the
        // drawing thread still sees it without cutting the frame short.
        holder.set(particles, Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
                    boolean interrupted = false;
                    for (int i = 0; i < 6; i++) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            interrupted = true;
                        }
                    }
                    if (interrupted)
                        Thread.currentThread().interrupt();
                    return null;
                }));
        particles.surfaceCreated(particles.getHolder());
        Field thread = IntroBackgroundView.class.getDeclaredField("thread");
        thread.setAccessible(true);
        Thread drawing = (Thread) thread.get(particles);
        // The 150 ms wait lets the drawing thread get inside a slow holder call before
        // surfaceDestroyed runs.
        Thread.sleep(150);
        particles.surfaceDestroyed(particles.getHolder());
        assertFalse(drawing.isAlive());

        View root = activity.getWindow().getDecorView();
        // Measuring with EXACTLY specs and laying out at 0,0,360,640 makes the decor view fill the
        // bitmap it is drawn into.
        Bitmap shot = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        try (FileOutputStream out = new FileOutputStream("target/intro.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Adds the view itself if it is a Button, then recurses into each child of a ViewGroup. The
     * list therefore comes out in depth-first tree order.
     */
    private static void collectButtons(View view, List<Button> buttons) {
        if (view instanceof Button)
            buttons.add((Button) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectButtons(((ViewGroup) view).getChildAt(i), buttons);
    }
}
