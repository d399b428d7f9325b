/*
 * Draws a labeled button in a fixed rect, showing the selected background while the caller-set
 * pressed flag is on and the standard one otherwise, and reports touches only while the button is
 * visible.
 */
package app.quiz.render;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.melmerel.quiz.R;

public class CustomButton {
	private Rect bounds;
	private String label;
	private boolean visible;
	private boolean pressed;
	private Drawable normalBg, selectedBg;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public CustomButton(Resources res, Rect rect, String label) {
		bounds = rect;
		this.label = label;
		normalBg = res.getDrawable(R.drawable.custom_button_std);
		selectedBg = res.getDrawable(R.drawable.custom_button_sel);
		paint.setColor(Color.WHITE);
		// Text size is fixed at two thirds of the rect height at construction.
		paint.setTextSize(bounds.height() * 2 / 3);
	}
	
	public boolean containsPoint(float x, float y) {
		return visible && bounds.contains((int)x, (int)y);
	}
	
	public void draw(Canvas canvas) {
		if (!visible)
			return;
		Drawable bg;
		if (pressed) {
			selectedBg.setBounds(bounds);
			bg = selectedBg;
		}
		else {
			normalBg.setBounds(bounds);
			bg = normalBg;
		}
		bg.draw(canvas);
		// The label is centered by subtracting half its measured width, since the paint keeps left
		// alignment; its baseline sits at 75% of the height.
		canvas.drawText(label, bounds.centerX() - (int)paint.measureText(label)/2, bounds.top + bounds.height()*0.75f, paint);
	}
	
	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
