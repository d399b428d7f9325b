package images;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Avatars shown beside hi-score rows: for each player id a small disc in a colour of its own,
 * made once and kept (the least recently used dropped past MAX_SIZE). Id 0 (unknown) has none.
 */
public class ImageCache {
	private static final int MAX_SIZE = 64;
	private static final int SIZE = 32;
	private static ImageCache instance;

	private final Map<Long, Bitmap> cache = new LinkedHashMap<Long, Bitmap>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, Bitmap> eldest) {
			return size() > MAX_SIZE;
		}
	};

	public static synchronized ImageCache getInstance() {
		if (instance == null) instance = new ImageCache();
		return instance;
	}

	public synchronized Bitmap get(long avatarId) {
		if (avatarId == 0) return null;
		Bitmap bitmap = cache.get(avatarId);
		if (bitmap == null) {
			bitmap = createAvatar(avatarId);
			cache.put(avatarId, bitmap);
		}
		return bitmap;
	}

	private static Bitmap createAvatar(long id) {
		float hue = Math.abs(Long.hashCode(id) * 2654435761L) % 360;
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.HSVToColor(new float[] { hue, 0.7f, 0.9f }));
		new Canvas(bitmap).drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f - 1, paint);
		return bitmap;
	}
}
