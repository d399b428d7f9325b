package app.quiz.render;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Play animated sequences.
 */
public class AnimatedSprite {

	private Resources resources;
	private Rect bounds;
	private boolean running;
	/**
	 * Raw list whose elements are all cast to Bitmap.
	 */
	private List frames; // frames bitmap data
	/**
	 * Milliseconds per frame, so four frames a second.
	 */
	private static final long INTERVAL = 250;

	private Paint paint;
	
	/**
	 * Frames are scaled to the size of bounds.
	 * @param bounds all bit maps will match these dimensions.
	 * @param firstId value used to get resource identifier (0 or less means no resource)
	 */
	public AnimatedSprite(Resources resources, Rect bounds, int firstId) {
		// A firstId of 0 or less adds no frame, and draw shows nothing until addFrame supplies
		// one. running starts false.
		this.paint = new Paint();
		this.resources = resources;
		this.bounds = bounds;
		this.frames = new ArrayList();

		// frame bitmap data
		addFrame(firstId);
	}
		
	public void addFrame(int id) {
		if (id > 0) {
			Bitmap bitmap = BitmapFactory.decodeResource(this.resources, id);
			Bitmap frame = Bitmap.createScaledBitmap(bitmap, this.bounds.width(), this.bounds.height(), false);
			if (bitmap != frame) bitmap.recycle();
			this.frames.add(frame);
		}
	}
	
	/** call before releasing sprite, so bitmaps are released. */
	public void releaseFrames() {
		// The frame list is left empty, so draw does nothing until frames are added again.
		for (Object object: this.frames) ((Bitmap) object).recycle();
		this.frames.clear();
	}

	/** draw the current frame if running. */
	public void draw(Canvas canvas) {
		if (!this.running) return;
		
		if (this.frames != null && this.frames.size() > 0) {
			// running; select the correct frame
			int frame = (int)((System.currentTimeMillis()/ INTERVAL) % this.frames.size());
			Bitmap picture = (Bitmap) this.frames.get(frame);
			canvas.drawBitmap(picture, this.bounds.left, this.bounds.top, this.paint);
		}
	}
	
	public void setRunning(boolean running) {
		this.running = running;
	}
}
