package com.melmerel.quiz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.text.SimpleDateFormat;

import model.HiScoreTable;
import model.ScoreEntry;

import images.ImageCache;

import app.quiz.render.HiScoreHandler;
import app.quiz.render.Logger;

/**
 * Animated high-score table drawn on its own thread every 50 ms. Swipes and D-pad keys set
 * pendingDirection, which updateScroll consumes one step per frame.
 */
public class HiScoresView extends SurfaceView implements Runnable,
        View.OnKeyListener, View.OnTouchListener, SwipeDetector.SwipeListener, SurfaceHolder.Callback {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd");
    private MainActivity activity;
    private volatile Thread thread;
    private SwipeDetector swipeDetector;
    private RectF bounds;
    private HiScoreHandler scoreStore;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable cupDrawable;
    private ImageCache imageCache = ImageCache.getInstance();
    private int frameCount = 0;
    /**
     * Starts at 5 so the first table slides in from the right. Offsets range over -5..5, in fifths
     * of the table size.
     */
    private int offsetX = 5;
    private int offsetY = 0;
    private volatile char pendingDirection = 'R';
    // position in the hi-score table
    private int selectedIndex = 0;
    /**
     * Rank of the first row on the current page, counting from 1.
     */
    private int pageStart = 1;
    private int rowCount;
    private SurfaceHolder holder;

    private void drawScores(Canvas c) {
        // draw black background
        c.drawColor(Color.BLACK);
        // bounds is only set in surfaceChanged; until then only the black background is drawn.
        if (bounds == null)
            return;

        HiScoreTable table = scoreStore.getTable(selectedIndex);

        // calculate table slide offsets based on scaled offset values
        int tableOffsetX = 0;
        if (offsetX != 0) {
            // Fifths of the width, e.g. offsetX -3 on a 300 px table gives -180 px.
            tableOffsetX = offsetX * (int) bounds.width() / 5;
        }
        int tableOffsetY = 0;
        if (offsetY != 0) {
            // The vertical offset only shifts the text rows, never the frame.
            tableOffsetY = offsetY * (int) bounds.height() / 5;
        }
        // offset the bounds if sliding
        RectF offsetBounds = bounds;
        if (tableOffsetX != 0) {
            offsetBounds = new RectF(bounds);
            offsetBounds.offset(tableOffsetX, 0);
        }

        // premultiply the density for scaled draw parameters
        float density = getResources().getDisplayMetrics().density;

        // scale the line width
        paint.setStrokeWidth(offsetBounds.width() / 32);
        // set stroke colour
        paint.setColor(Color.GRAY);
        paint.setStyle(Style.STROKE);
        // draw rounded rectangle with radius scaled by density
        c.drawRoundRect(offsetBounds, 5 * density, 5 * density, paint);
        // fill interior
        paint.setStrokeWidth(0);
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Style.FILL);
        c.drawRoundRect(offsetBounds, 5 * density, 5 * density, paint);
        // restrict drawing to inside the round rect
        c.clipRect(offsetBounds);
        // calculate text height
        int lineHeight = (int) bounds.height() / (rowCount + 2);
        // draw table cell text
        int cellX = (int) offsetBounds.left + (int) offsetBounds.width() / 32;
        int cellY = (int) offsetBounds.top + lineHeight + tableOffsetY;
        int iconsize = lineHeight * 7 / 8;
        // draw cup icon
        cupDrawable.setBounds(cellX, cellY - iconsize, cellX + iconsize, cellY);
        cupDrawable.draw(c);
        paint.setColor(Color.WHITE);
        paint.setStyle(Style.FILL);
        paint.setTextSize(lineHeight * 8 / 10);
        // draw the high-score title
        c.drawText(table.getName(), cellX + iconsize * 3 / 2, cellY, paint);
        cellY += lineHeight;
        // draw high-score details
        paint.setTextSize(lineHeight * 7 / 10);
        // wait a few frames before showing the rows
        if (frameCount > 8) {
            // Status 2 draws rows, 1 a loading message, 3 an error; any other status draws nothing
            // below the title.
            if (table.getStatus() == 2) {
                paint.setColor(Color.YELLOW);
                if (table.getEntryCount(1) > 0) {
                    // Inclusive range, e.g. pageStart 13 with 12 rows asks for ranks 13 to 24.
                    ScoreEntry[] entries = table.getEntries(pageStart, pageStart + rowCount - 1);
                    for (int i = 0; i < entries.length; i++) {
                        // don't draw null rows
                        if (entries[i] != null) {
                            // reveal rows one after another
                            if (frameCount > 8 + 8 * i) {
                                c.drawText(entries[i].getRank() + ".", cellX,
                                        cellY, paint);
                                // Column positions are scaled from a 320 px wide layout, e.g.
                                // 45/320 of a 640 px view is 90 px.
                                c.drawText(formatScoreLine(entries[i]), cellX
                                        + getWidth() * 45 / 320, cellY, paint);
                                // draw avatar
                                Bitmap avatar = imageCache.get(entries[i].getAvatarId());
                                if (avatar != null) {
                                    Drawable avatarDrawable = new BitmapDrawable(getResources(), avatar);
                                    avatarDrawable.setBounds(cellX + getWidth() * 22 / 320, cellY - getWidth() * 10 / 320,
                                            cellX + getWidth() * 42 / 320, cellY);
                                    avatarDrawable.draw(c);
                                }
                            }
                        }
                        cellY += lineHeight;
                    }
                } else {
                    // draw no high-scores message
                    c.drawText("(no high-scores found)", cellX, cellY, paint);
                }
            } else if (table.getStatus() == 1) {
                // display message of loading high-scores
                c.drawText("Loading high-scores...", cellX, cellY, paint);
            } else if (table.getStatus() == 3) {
                // display error message
                c.drawText("[Unable to load high-scores]", cellX, cellY, paint);
            }
        }
    }

    /**
     * Called once per frame. A slide runs the offset out to ±5, wraps to the opposite edge while
     * switching content, then runs back to 0: 11 frames from a resting table.
     */
    private void updateScroll() {
        // sliding window effect
        if (pendingDirection == 'R') {
            offsetX--;
            // scroll to left edge
            if (offsetX < -5) {
                offsetX = 5;
                nextTable();
                offsetY = 0;
            }
            // check if animation is finished
            if (offsetX != 0)
                return;
        } else if (pendingDirection == 'L') {
            offsetX++;
            // scroll to right edge
            if (offsetX > 5) {
                offsetX = -5;
                previousTable();
                offsetY = 0;
            }
            // check if animation is finished
            if (offsetX != 0)
                return;
        } else if (pendingDirection == 'U') {
            offsetY++;
            // scroll to down edge
            if (offsetY > 5) {
                offsetY = -5;
                scrollToTop();
                offsetX = 0;
            }
            // check if animation is finished
            if (offsetY != 0)
                return;
        } else if (pendingDirection == 'D') {
            offsetY--;
            // scroll to the up edge
            if (offsetY < -5) {
                offsetY = 5;
                advancePage();
                offsetX = 0;
            }
            // check if animation is finished
            if (offsetY != 0)
                return;
        } else {
            // No slide pending: count frames (paused without focus or while loading) and page down
            // automatically after rowCount*12 frames, e.g. 144 frames (7.2 s) for 12 rows.
            HiScoreTable table = scoreStore.getTable(selectedIndex);
            // put table through automatic animations on non-manual input
            if (hasWindowFocus() && table.getStatus() != 1) {
                frameCount++;
                if (frameCount > rowCount * 12) {
                    pendingDirection = 'D';
                }
            }
            // when not animating, exit immediately
            return;
        }
        // Slide has reached 0, so clear the direction and resume the automatic timer.
        pendingDirection = 0;
    }

    private void refreshScores() {
        // load the currently selected high-scores
        scoreStore.loadTable(selectedIndex);
    }

    private String formatScoreLine(ScoreEntry entry) {
        // Tables 0 to 2 format by entry type, table 3 by nickname; anything else returns an empty
        // line.
        if (selectedIndex < 3) {
            if (entry.getType() == 0) {
                return entry.getName() + "  " + entry.getScore() + "  (" + entry.getLevel() + ")  "
                        + DATE_FORMAT.format(entry.getDate());
            } else if (entry.getType() == 1) {
                // get the skill level name
                String levelName = "?";
                // For type 1 the score indexes the skill names; values past the end show "?".
                if (entry.getScore() < PlayComputerView.skillNames.length) {
                    levelName = PlayComputerView.skillNames[entry.getScore()];
                }
                return entry.getName() + "  " + entry.getNickname() + "  " + levelName + "  "
                        + DATE_FORMAT.format(entry.getDate());
            }
        } else if (selectedIndex == 3) {
            // show the star-marked nickname instead of a score
            String nickname = "";
            if (entry.getNickname() != null && entry.getNickname().length() > 0)
                nickname = "★" + entry.getNickname() + "  ";
            return entry.getName() + "  " + nickname
                    + DATE_FORMAT.format(entry.getDate());
        }
        return "";
    }

    private void advancePage() {
        HiScoreTable table = scoreStore.getTable(selectedIndex);
        // E.g. 30 rows with 12 per page: 1, 13, 25, then the next table. If no further page
        // exists, direction 'R' replaces 'D' so the slide continues into the next table.
        if (pageStart + rowCount < table.getTotalRows()) {
            pageStart += rowCount;
            frameCount = 0;
        } else {
            // automatically switch to next table
            pendingDirection = 'R';
        }
    }

    private void previousTable() {
        selectedIndex--;
        // Wraps to the last table; nextTable wraps to the first.
        if (selectedIndex < 0)
            selectedIndex = scoreStore.getTables().length - 1;
        refreshScores();
        pageStart = 1;
        frameCount = 0;
    }

    private void nextTable() {
        selectedIndex++;
        if (selectedIndex >= scoreStore.getTables().length)
            selectedIndex = 0;
        refreshScores();
        pageStart = 1;
        frameCount = 0;
    }

    private void scrollToTop() {
        pageStart = 1;
        // 10 skips the initial 8-frame delay before the first row appears.
        frameCount = 10;
    }

    @Override
    public void onSwipeDown(int x, int y) {
        swipeDetector.reset();
        // on swipe down, scroll to top
        pendingDirection = 'U';
    }

    @Override
    public void onSwipeRight(int x, int y) {
        swipeDetector.reset();
        // on swipe right, show previous table
        pendingDirection = 'L';
    }

    @Override
    public void onSwipeUp(int x, int y) {
        swipeDetector.reset();
        // on swipe up, page down
        pendingDirection = 'D';
    }

    @Override
    public void onSwipeLeft(int x, int y) {
        swipeDetector.reset();
        // on swipe left, show next table
        pendingDirection = 'R';
    }

    /**
     * Presets a particular high-score list index to display.
     *
     * @param index zero-based index of high-scores to display
     */
    public void setSelectedIndex(int index) {
        // Resets paging and the reveal animation so the newly chosen table starts at its first
        // row.
        this.selectedIndex = index;
        refreshScores();
        pageStart = 1;
        frameCount = 0;
    }

    public void drawFrame() {
        Canvas c = holder.lockCanvas(null);
        if (c != null) {
            drawScores(c);
            holder.unlockCanvasAndPost(c);
        }
    }

    public HiScoresView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof MainActivity) {
            this.activity = (MainActivity) context;
            scoreStore = activity.getHiScoreHandler();
        }
        cupDrawable = context.getResources().getDrawable(R.drawable.button_cup);
        swipeDetector = new SwipeDetector(this);
        this.holder = getHolder();
        holder.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
        setOnKeyListener(this);
        // read high-scores
        refreshScores();
        Logger.debug("HiScoresView", "Created HiScoresView");
    }

    public int getCurrentHiSelected() {
        return selectedIndex;
    }

    @Override
    public boolean onKey(View v, int code, KeyEvent e) {
        // Acts on key release only, so a held key moves once; returns false for other keys so they
        // propagate.
        if (e.getAction() == KeyEvent.ACTION_UP) {
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                pendingDirection = 'L';
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                pendingDirection = 'R';
            } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
                pendingDirection = 'U';
            } else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                pendingDirection = 'D';
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent e) {
        if (swipeDetector.onTouch(e)) {
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        // Each frame starts 50 ms after the previous one began; a frame slower than that is
        // followed immediately by the next.
        long millisStart = System.currentTimeMillis();
        while (true) {
            long timeLeft = 50 - (System.currentTimeMillis() - millisStart);
            if (timeLeft > 0) {
                try {
                    Thread.sleep(timeLeft);
                } catch (InterruptedException ie) {
                    Logger.info("HiScoresView", "Exit thread : interrupted");
                    // end thread on interrupt signal
                    return;
                }
            }
            millisStart = System.currentTimeMillis();
            // end thread if thread is different
            // surfaceDestroyed nulls thread and surfaceCreated replaces it, so a stale loop exits
            // here even if the interrupt arrived while it was not sleeping.
            if (thread != Thread.currentThread()) {
                return;
            }
            updateScroll();
            // Scrolling keeps advancing without focus, but frames are only drawn while focused.
            if (hasWindowFocus())
                drawFrame();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // create bounds object
        int borderWidth = getWidth() / 32;
        bounds = new RectF(borderWidth, borderWidth, getWidth() - borderWidth, getHeight() - borderWidth);
        // calculate rows to fit by surface scaling factor
        float density = getResources().getDisplayMetrics().density;
        // Rows by height in dp: above 300 gives 15, above 240 gives 12, above 200 gives 10,
        // otherwise 8.
        if (bounds.height() > 300 * density)
            rowCount = 15;
        else if (bounds.height() > 240 * density)
            rowCount = 12;
        else if (bounds.height() > 200 * density)
            rowCount = 10;
        else
            rowCount = 8;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.info("HiScoresView", "HiScoresView surfaceCreated " + getWidth() + "x" + getHeight());
        // create new high-scores thread and start it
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
