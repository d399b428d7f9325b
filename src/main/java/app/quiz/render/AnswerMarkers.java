/*
 * Draws a per-question score strip for the local human player and, when one exists, the non-local
 * player, inside a fixed rectangle. The top half holds the local player's label and row of marker
 * boxes, and the bottom half holds the other player's. Nothing is drawn until setVisible(true).
 * Each label shows the name and total score, or X once that player is eliminated. The four marker
 * drawables are loaded once and shared, so draw re-targets each with setBounds just before drawing
 * it.
 */
package app.quiz.render;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.melmerel.quiz.GameView;
import com.melmerel.quiz.R;

import app.quiz.Game;
import app.quiz.Player;

/**
 * It shows the previous status for each player and question.
 */
public class AnswerMarkers {
	
	private boolean visible;
	private Rect bounds;

	private Paint textPaint;

	private Drawable correctMarker;
	private Drawable wrongMarker;
	private Drawable selectLocalMarker;
	private Drawable selectOtherMarker;

	public AnswerMarkers(Resources resources, Rect bounds) {
		this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		this.bounds = bounds;
		this.correctMarker = resources.getDrawable(R.drawable.marker_correct);
		this.wrongMarker = resources.getDrawable(R.drawable.marker_wrong);
		this.selectLocalMarker = resources.getDrawable(R.drawable.marker_select_local);
		this.selectOtherMarker = resources.getDrawable(R.drawable.marker_select_other);
	}

	/**
	 * Centers the text on x by shifting left half its measured width, then draws a gray copy 2
	 * pixels right and down before the colored text, giving a drop shadow. The caller must set the
	 * paint's text size first.
	 */
	private void drawLabel(Canvas canvas, int color, String name, int x, int y) {
		x = x - ((int)this.textPaint.measureText(name))/2;
		this.textPaint.setColor(Color.GRAY);
		canvas.drawText(name, x+2, y+2, this.textPaint);
		this.textPaint.setColor(color);
		canvas.drawText(name, x, y, this.textPaint);
	}

    public void draw(Game game, Canvas canvas) {
        if (!this.visible) return;
        Player local = Player.findHumanLocal(game.getPlayers());
        Player other = Player.findNonLocal(game.getPlayers());

        // Text height is a fifth of the strip, e.g. 40 for a 200-pixel-high bounds.
        textPaint.setTextSize(bounds.height() / 5);

        String scoreText = game.isEliminated(local)? "X": String.valueOf(game.totalScore(local));
        String label = local.getName() + " " + scoreText;
        drawLabel(canvas, GameView.YELLOW, label, bounds.centerX(), bounds.top + bounds.height() / 5);

        if (other != null) {
            scoreText = game.isEliminated(other)? "X": String.valueOf(game.totalScore(other));
            label = other.getName() + " " + scoreText;
            drawLabel(canvas, GameView.ORANGE, label, bounds.centerX(), bounds.centerY() + bounds.height() / 5);
        }

        // Square box size fits both the quarter-height row and all questions across the width: for
        // 400x200 bounds and 10 questions, min(50, 40) gives 40-pixel boxes.
        int boxPixels = Math.min(bounds.height() / 4, bounds.width() / game.getQuestionCount());

        int yBoxLocal = bounds.top + bounds.height() / 4;
        int yBoxOther = bounds.centerY() + bounds.height() / 4;

        for (int i = 0; i < game.getQuestionCount(); i++) {
            Rect localRect = new Rect(bounds.left + i * boxPixels, yBoxLocal, bounds.left + (i + 1) * boxPixels, yBoxLocal + boxPixels);
            Drawable marker;
            // A positive score picks the correct marker, zero picks the wrong marker and any
            // negative score picks that player's select marker.
            if (game.getScore(local, i) > 0) {
                correctMarker.setBounds(localRect);
                marker = correctMarker;
            } else if (game.getScore(local, i) == 0) {
                wrongMarker.setBounds(localRect);
                marker = wrongMarker;
            } else {
                selectLocalMarker.setBounds(localRect);
                marker = selectLocalMarker;
            }
            marker.draw(canvas);

            if (other != null) {
                Rect otherRect = new Rect(bounds.left + i * boxPixels, yBoxOther, bounds.left + (i + 1) * boxPixels, yBoxOther + boxPixels);
                Drawable otherMarker;
                if (game.getScore(other, i) > 0) {
                    correctMarker.setBounds(otherRect);
                    otherMarker = correctMarker;
                } else if (game.getScore(other, i) == 0) {
                    wrongMarker.setBounds(otherRect);
                    otherMarker = wrongMarker;
                } else {
                    selectOtherMarker.setBounds(otherRect);
                    otherMarker = selectOtherMarker;
                }
                otherMarker.draw(canvas);
            }
        }
    }

    public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
