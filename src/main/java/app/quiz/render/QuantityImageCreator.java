/*
 * Builds a picture with n copies of one drawable scattered over a grid, for questions that ask how
 * many items are shown. The grid gets roughly as many rows and columns as the bitmap's shape and a
 * random stretch factor need; the cells are shuffled, the first n taken, and each copy is drawn in
 * its cell with a random nudge. Each call paints onto the single bitmap made in the constructor
 * and wraps it in a new drawable.
 */
package app.quiz.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Generate random ways of showing n items.
 */
public class QuantityImageCreator {

    private Bitmap bitmap;

    public QuantityImageCreator(int width, int height) {
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    }

    public Drawable createQuantityImage(Drawable item, int n) {
        float aspectRatio = ((float)bitmap.getWidth() / bitmap.getHeight());
        // A random factor in 1.4 to 2.0 stretches the grid so there are more cells than items and
        // the layout varies between calls.
        float ratioSkew = (float)(1.4 + Math.random() * 0.6);
        int rows = (int)Math.ceil(Math.sqrt(n * ratioSkew / aspectRatio));
        // E.g. a 280x180 bitmap (aspect about 1.56), n = 6 and skew 1.4 give ceil(sqrt(5.4)) = 3
        // rows and round(5.17) = 5 columns, so 6 of 15 cells are used.
        int columns = Math.round((aspectRatio * rows) + 0.5f);
        Logger.info("QuantityImageCreator", "Creating QuantityImage n=" + n + " size=" + columns + "x" + rows);
        List<Integer[]> grid = new ArrayList<Integer[]>();
        for(int j=0; j<columns; j++) {
            for(int k=0; k<rows; k++) {
                grid.add(new Integer[] { j, k });
            }
        }
        Collections.shuffle(grid);
        List<Integer[]> subgrid = grid.subList(0, n);
        Canvas canvas = new Canvas(bitmap);

        for(Integer[] pos : subgrid) {
            int x = (bitmap.getWidth() * pos[0] / columns);
            int y = (bitmap.getHeight() * pos[1] / rows);
            int divWidth = (bitmap.getWidth() / columns);
            int divHeight = (bitmap.getHeight() / rows);
            // Shifts each copy by up to a quarter cell either way, e.g. a 56 px cell moves between
            // -14 and +14 px.
            x += (int) ((Math.random() * divWidth / 2) - divWidth / 4);
            y += (int) ((Math.random() * divHeight / 2) - divHeight / 4);
            item.setBounds(x, y, x + divWidth, y + divHeight);
            item.draw(canvas);
        }

        return new BitmapDrawable(bitmap);
    }
}
