package com.melmerel.quiz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.quiz.render.Logger;

/**
 * Black background with text particles that swell and shrink, drawn every 50 ms on a separate
 * thread.
 */
public class IntroBackgroundView extends SurfaceView implements Runnable, SurfaceHolder.Callback {

    public class Particle {
        private String text;
        private int x;
        private int y;
        private int color;
        private int age;

        public Particle(String text, int x, int y, int color) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.color = color;
            this.age = 0;
        }

        /**
         * Returns true once the particle is 30 frames old (1.5 s at 50 ms per frame), telling the
         * caller to drop it.
         */
        public boolean advance() {
            age++;
            if (age >= 30) {
                return true;
            } else {
                return false;
            }
        }

        void draw(Canvas c, Paint p) {
            // calculate text size based on sine wave
            float currentTextSize = (float) (particleSize * Math.sin(age * Math.PI / 30));
            p.setTextSize(currentTextSize);
            p.setColor(color);
            // Centred horizontally on x; the vertical shift of half the size roughly centres the
            // glyph on y.
            c.drawText(text, x - p.measureText(text) / 2, y + currentTextSize / 2, p);
        }
    }

    /**
     * Static, so shared by all instances; reset from the height on each surfaceCreated, e.g. 600
     * px high gives 40.
     */
    private static int particleSize = 20;
    private volatile Thread thread;
    private List<Particle> particles = new ArrayList<Particle>();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SurfaceHolder holder;

    private void drawParticles(Canvas c) {
        // fill background
        c.drawColor(Color.BLACK);
        // paint the particles
        for (Particle p : particles) {
            p.draw(c, paint);
        }
    }

    private void updateParticles() {
        // At most 15 live particles; when there is room, a new one appears on about half the
        // frames.
        if (particles.size() < 15 && Math.random() < 0.5) {
            int x = (int) (Math.random() * getWidth());
            int y = (int) (Math.random() * getHeight());
            // Each channel stays in 128..255 so the text remains light against the black.
            int color = Color.rgb((int) (Math.random() * 128 + 128), (int) (Math.random() * 128 + 128),
                    (int) (Math.random() * 128 + 128));
            particles.add(new Particle("?", x, y, color));
        }
        Iterator<Particle> iter = particles.iterator();
        while (iter.hasNext()) {
            boolean finished = iter.next().advance();
            // Removing through the iterator avoids a ConcurrentModificationException while
            // looping.
            if (finished) {
                iter.remove();
            }
        }
    }

    public void drawFrame() {
        Canvas c = holder.lockCanvas(null);
        // Particles advance only when a canvas is obtained, so the animation pauses rather than
        // skipping ahead.
        if (c != null) {
            updateParticles();
            drawParticles(c);
            holder.unlockCanvasAndPost(c);
        }
    }

    public IntroBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
    }

    @Override
    public void run() {
        long millisStart = System.currentTimeMillis();
        while (true) {
            long timeLeft = 50 - (System.currentTimeMillis() - millisStart);
            if (timeLeft > 0) {
                try {
                    Thread.sleep(timeLeft);
                } catch (InterruptedException ie) {
                    Logger.info("IntroView", "Exit thread : interrupted");
                    // end thread on interrupt signal
                    return;
                }
            }
            millisStart = System.currentTimeMillis();
            // end thread if thread is different
            // A replaced or cleared thread field makes this loop exit even if the interrupt was
            // missed.
            if (thread != Thread.currentThread()) {
                return;
            }
            drawFrame();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // create new animation thread and start it
        Logger.info("IntroView", "IntroBackgroundView surfaceCreated " + getWidth() + "x" + getHeight());
        particleSize = getHeight() / 15;
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // clean up when surface destroyed
        if (thread != null) {
            Thread running = thread;
            // clear the thread first, so its loop also ends at its next check when a frame slower
            // than 50 ms leaves it no sleep to interrupt
            thread = null;
            // ask thread to exit gracefully by interrupt (unblocks all blocking functions)
            running.interrupt();
            // wait for thread to exit
            try {
                running.join();
            } catch (InterruptedException ie) {
            }
        }
    }
}
