/*
 * Draws one tappable category cell: its icon, its category code as shadowed text near the bottom,
 * a shrinking colored border while the committed category is shown, and a light overlay when
 * selected. setCategory loads the icon and activates the cell. Until then, or after
 * setActive(false), draw and hitTest do nothing. During the commit-category phase only the cell
 * holding the committed category is drawn.
 */
package app.quiz.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.melmerel.quiz.GameView;
import com.melmerel.quiz.R;

import app.quiz.Category;
import app.quiz.Game;
import app.quiz.Player;

/**
 * Draw one of the category cells.
 * Position/size (bounds) are set by constructor.
 * Category is set with setCategory
 */
public class CategoryCell {

	/**
	 * White at alpha 64 of 255, laid over the whole cell when selected.
	 */
	private static final int overlayColor = Color.argb(64, 255, 255, 255);

	private Context context;
	private Rect bounds; // screen bounds
	private boolean active;
	private boolean selected;
	private Category category;
	private Paint strokePaint = new Paint();
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable icon;

	public CategoryCell(Context context, Rect bounds) {
		this.context = context;
		this.bounds = bounds;
		active = false;
		strokePaint.setStyle(Paint.Style.STROKE); 
		textPaint.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * Coordinates are truncated to int, and an inactive cell never reports a hit.
	 */
	public boolean hitTest (float x, float y) {
		return active && bounds.contains((int) x, (int) y);
	}
	
	public void draw(Game game, Canvas canvas) {
		if (!this.active) return;
		if (game.getPhase()==Game.Phase.COMMIT_CATEGORY &&
			this.category != game.getCommittedCategory()) { // don't display other cells in commit phase
			return;
		}
		
		Player player = Player.findHumanLocal(game.getPlayers());
		if (this.icon != null) this.icon.draw(canvas);

		String name;
		if (this.category != null) {
			name = this.category.getCode();
		} else {
			name = "Unknown";
		}
		
		textPaint.setStrokeWidth(0);
	    textPaint.setTextSize(bounds.height() / 5);
	    textPaint.setTextScaleX(1f);
		// make sure text fits
	    float len = textPaint.measureText(name);
		// Text wider than 95% of the cell is squeezed horizontally: a 300-pixel name in a
		// 200-pixel cell gets scale 190/300, about 0.63. The scale is reset to 1 above so an
		// earlier squeeze does not carry over.
		if (len > bounds.width()*0.95f) {
			textPaint.setTextScaleX(bounds.width()*0.95f / len);
		}
		
		int x = bounds.left + (int)(bounds.width() - textPaint.measureText(name)) / 2;
		int y = bounds.top + (int)(0.90f*bounds.height());
		
		// display name with shadow (and 2 pixel offset)
	    textPaint.setColor(Color.GRAY);
	    canvas.drawText(name, x+2, y+2, textPaint);
	    textPaint.setColor(Color.WHITE);
	    canvas.drawText(name, x, y, textPaint);

	    // Draw overlays after name so border and overlay highlights icon AND name
		if (game.getPhase()==Game.Phase.COMMIT_CATEGORY &&
			this.category ==  game.getCommittedCategory()) {
			
			float frac = Math.min(1.0f, game.getElapsed() / 1000.0f);
			
			// thickness is width/20 in whole pixels. inset starts at twice that and moves to once
			// it as elapsed goes from 0 to 1000, where frac clamps: width 200 gives insets 20, 15
			// and 10 at elapsed 0, 500 and 1000, while alpha climbs from 25 to 225.
			float thickness = bounds.width() / 20;
			float fullThickness = 2 * thickness;
			
			// border shrinks towards the cell as the commit phase goes on
			int inset = (int)(fullThickness - thickness * frac);
			
			this.strokePaint.setStrokeWidth(thickness);
			// Yellow when the local human is the current player, orange otherwise.
			if (game.isCurrentPlayer(player.getPlayerIndex())) {
				this.strokePaint.setColor(GameView.YELLOW);
			} else {
				this.strokePaint.setColor(GameView.ORANGE);
			}
			this.strokePaint.setAlpha(25+(int)(frac*200));
			Rect rect = new Rect(
					bounds.left-inset, bounds.top-inset,
					bounds.right+inset, bounds.bottom+inset);
			canvas.drawRect(rect, this.strokePaint);
		}

		if (selected) {
	    	textPaint.setColor(CategoryCell.overlayColor);
	    	canvas.drawRect(bounds, textPaint);
	    }
	}
	
	public Category getCategory() {
		return category;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * The icon is looked up by the name category_ plus the category's name. When that is missing
	 * or category is null, category_unknown is used instead. Either way the icon is sized to the
	 * cell bounds and the cell becomes active.
	 */
	public void setCategory(Category category) {
		this.category = category;
		this.icon = null;
		
		// get icon for category
		Resources resources = context.getResources();
		if (category != null) {
			String cellName = "category_" + category.getName();
			int resourceId = resources.getIdentifier(cellName, "drawable", context.getPackageName());
			if (resourceId > 0) {
				this.icon = resources.getDrawable(resourceId);
			}
		}

		// use default if category-specific icon is not available
		if (this.icon == null) {
			this.icon = resources.getDrawable(R.drawable.category_unknown);
		}
		this.icon.setBounds(bounds);
		
		this.active = true;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
