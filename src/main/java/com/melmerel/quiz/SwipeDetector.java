package com.melmerel.quiz;

import android.content.res.Resources;
import android.view.MotionEvent;

/**
 * Turns touch events into swipes: a finger that moves further than the threshold from where it
 * went down, mostly in one direction, is one swipe, reported once per touch (or until reset).
 */
public class SwipeDetector {

	public interface SwipeListener {
		void onSwipeUp(int x, int y);

		void onSwipeDown(int x, int y);

		void onSwipeLeft(int x, int y);

		void onSwipeRight(int x, int y);
	}

	/** Threshold in dp. */
	private static final int THRESHOLD_DP = 40;

	private final SwipeListener listener;
	private final float threshold;
	private boolean tracking = false;
	private float startX;
	private float startY;

	public SwipeDetector(SwipeListener listener) {
		this.listener = listener;
		this.threshold = THRESHOLD_DP * Resources.getSystem().getDisplayMetrics().density;
	}

	/** Forgets the touch in progress: no further swipe until the finger goes down again. */
	public void reset() {
		tracking = false;
	}

	/** @return true when the event belongs to a touch this detector follows */
	public boolean onTouch(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startX = e.getX();
			startY = e.getY();
			tracking = true;
			return true;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (!tracking) return false;
			if (e.getActionMasked() == MotionEvent.ACTION_UP) tracking = false;
			detect((int) e.getX(), (int) e.getY());
			return true;
		case MotionEvent.ACTION_CANCEL:
			reset();
			return false;
		default:
			return false;
		}
	}

	private void detect(int x, int y) {
		float dx = x - startX;
		float dy = y - startY;
		if (Math.max(Math.abs(dx), Math.abs(dy)) < threshold) return;
		tracking = false;
		if (Math.abs(dx) > Math.abs(dy)) {
			if (dx < 0) listener.onSwipeLeft(x, y);
			else listener.onSwipeRight(x, y);
		} else {
			if (dy < 0) listener.onSwipeUp(x, y);
			else listener.onSwipeDown(x, y);
		}
	}
}
