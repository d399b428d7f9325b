/*
 * Draws one answer choice of the current quiz question inside a fixed rectangle, choosing
 * background, text layout and player markers from the game's phase. While the question is shown,
 * an answer is committed or the reveal is awaited, the background is blue; once answers are
 * revealed it turns green for the correct choice and red for the others. The choice name is drawn
 * large, sliding in at the start, until a value can be shown beneath a smaller name. The local
 * human player's marker sits at the right edge and the remote player's at the left, with times or
 * earned points beside them. The caller sets visibility and highlight; a hidden button neither
 * draws nor reports touches.
 */
package app.quiz.render;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.melmerel.quiz.GameView;
import com.melmerel.quiz.R;

import app.quiz.Game;
import app.quiz.Game.Phase;
import app.quiz.Player;
import app.quiz.QuizItem;

public class AnswerButton {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Translucent white (alpha 64 of 255), painted over the whole rect after everything else so it
	 * tints the finished button.
	 */
	private static final int HIGHLIGHT_COLOR = Color.argb(64, 0xFF, 0xFF, 0xFF);
	private boolean highlighted;
	private boolean visible;
	private Rect bounds;
	/**
	 * Index of this button's choice in the current question's choice list; compared with the
	 * correct index and with each player's answer.
	 */
	private int answerIndex;
	
	private Drawable blueBg;
	private Drawable greenBg;
	private Drawable redBg;
	private Drawable selectLocalMarker;
	private Drawable selectOtherMarker;
	private Drawable correctMarker;
	private Drawable wrongMarker;
	
	/**
	 * The given Rect is kept as is, not copied, and every drawable is loaded once here rather than
	 * on each draw.
	 */
	public AnswerButton(Resources res, Rect rect, int answerIndex) {
		bounds = rect;
		this.answerIndex = answerIndex;
		blueBg = res.getDrawable(R.drawable.answer_bg_blue);
		greenBg = res.getDrawable(R.drawable.answer_bg_green);
		redBg = res.getDrawable(R.drawable.answer_bg_red);
		selectLocalMarker = res.getDrawable(R.drawable.marker_select_local);
		selectOtherMarker = res.getDrawable(R.drawable.marker_select_other);
		correctMarker = res.getDrawable(R.drawable.marker_correct);
		wrongMarker = res.getDrawable(R.drawable.marker_wrong);
	}
	
	/**
	 * Touch coordinates are truncated to ints; an invisible button never reports a hit.
	 */
	public boolean containsPoint(float x, float y) {
		return visible && bounds.contains((int)x, (int)y);
	}
	
	public void draw(Game game, Canvas canvas) {
		if (!visible)
			return;
		Player localPlayer = Player.findHumanLocal(game.getPlayers());
		// remotePlayer may be null, and each use of it below sits behind a null test.
		Player remotePlayer = Player.findNonLocal(game.getPlayers());
		
		int elapsed;
		
		// True once the correct answer is known, in REVEAL_ANSWERS and AWAIT_ADVANCE.
		boolean haveAnswers = game.getPhase() == Phase.REVEAL_ANSWERS
			|| game.getPhase() == Phase.AWAIT_ADVANCE;
		// Stays null in any phase not named below, so no background is drawn then.
		Drawable bg = null;
		if (game.getPhase() == Phase.SHOW_QUESTION_ANSWERS
				|| game.getPhase() == Phase.COMMIT_ANSWER
				|| game.getPhase() == Phase.AWAIT_REVEAL) {
			bg = blueBg;
		} else {
			if (haveAnswers) {
				if (game.getCurrentQuestion().getCorrectIndex() == answerIndex) {
					bg = greenBg;
				}
				else 
					bg = redBg;
			}
		}
		if (bg != null) {
			bg.setBounds(bounds);
			bg.draw(canvas);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		// Resets the squeeze from the previous draw so it does not carry over to this text.
		paint.setTextScaleX(1);
		
		QuizItem qi = (QuizItem) game.getCurrentQuestion().getChoices().get(answerIndex);
		String name = qi.getName();
		String valueStr = qi.formatValue();

		// The value line appears only after the reveal and only if the item has a non-empty
		// formatted value.
		if (!haveAnswers || TextUtils.isEmpty(valueStr)) {
			// draw BIG text in the center
			paint.setTextSize(bounds.height() * 3 / 5);
			// Squeezes text wider than 90% of the rect; e.g. width 200 and text 300 px wide gives
			// scale 0.6, so it spans 180 px.
			if (paint.measureText(name) > bounds.width() * 0.9) {
				paint.setTextScaleX(bounds.width() * 0.9f / paint.measureText(name));
			}
			
			int x = bounds.centerX();
			int y = bounds.top + (int)(bounds.height() * 0.7f);
			
			elapsed = game.getElapsed();
			// slide in items
			if (game.getPhase() == Phase.SHOW_QUESTION_ANSWERS && elapsed < 400) {				
				// Even-index buttons start one full width to the right and odd ones to the left,
				// closing in linearly over 400 ms; e.g. elapsed 100 and width 200 gives correction
				// 300 and an offset of 150 px.
				int correction = 400 - elapsed;
				if (answerIndex % 2 == 0)
					x += correction * bounds.width() / 400;
				else
					x -= correction * bounds.width() / 400;
			}
			paint.setColor(Color.GRAY);
			// A gray copy one pixel down and right gives a drop shadow under the light-gray text.
			canvas.drawText(name, x+1, y+1, paint);
			paint.setColor(Color.LTGRAY);
			canvas.drawText(name, x, y, paint);
		}
		else {
			// draw smaller name text with the value below it
			paint.setTextSize(bounds.height() / 2);
			if (paint.measureText(name) > bounds.width() * 0.9) {
				paint.setTextScaleX(bounds.width() * 0.9f / paint.measureText(name));
			}
			
			paint.setColor(Color.LTGRAY);
			canvas.drawText(name, bounds.centerX(), bounds.top + (int)(bounds.height() * 0.5f), paint);
			
			paint.setTextSize(bounds.height() / 3);
			canvas.drawText(valueStr, bounds.centerX(), bounds.top + (int)(bounds.height() * 0.85f), paint);
		}
		Drawable selMarkerLocal = null;
		String selMarkerLocalText = null;
		Drawable selMarkerRemote = null;
		String selMarkerRemoteText = null;
		// Local marker is a plain selection mark while committing or awaiting reveal; after the
		// reveal it shows right or wrong, with "+points" only when the round score is positive.
		if (game.getAnswer(localPlayer.getPlayerIndex()) == answerIndex) {
			// local select marker
			if (game.getPhase() == Phase.COMMIT_ANSWER
			|| game.getPhase() == Phase.AWAIT_REVEAL) {
				selMarkerLocal = selectLocalMarker;
			}
			else if (haveAnswers) {
				// show points
				if (game.getCurrentQuestion().getCorrectIndex() == answerIndex) {
					selMarkerLocal = correctMarker;
					int points = game.getScore(localPlayer, game.getRound());
					if (points > 0)
						selMarkerLocalText = "+" + String.valueOf(points);
				}
				else
					selMarkerLocal = wrongMarker;
			}
		}
		if (remotePlayer != null && game.getAnswer(remotePlayer.getPlayerIndex()) == answerIndex) {
			// The remote choice is shown only from AWAIT_REVEAL on, never during COMMIT_ANSWER.
			if (game.getPhase() == Phase.AWAIT_REVEAL) {				
				selMarkerRemote = selectOtherMarker;
			}
			else if (haveAnswers) {
				// show points
				if (game.getCurrentQuestion().getCorrectIndex() == answerIndex) {
					selMarkerRemote = correctMarker;
					int points = game.getScore(remotePlayer, game.getRound());
					if (points > 0)
						selMarkerRemoteText = "+" + String.valueOf(points);
				}
				else
					selMarkerRemote = wrongMarker;
			}
		}
		// draw select markers
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(bounds.height() / 3);
		// Markers are one rect height wide, placed 0.3 to 1.3 heights in from the edge; e.g. right
		// 500 and height 100 puts the local marker at x 370 to 470.
		int markerSize = bounds.height();
		if (selMarkerLocal != null) {
			selMarkerLocal.setBounds((int)(bounds.right - markerSize * 1.3f), bounds.top,
					(int)(bounds.right - markerSize * 0.3f), bounds.bottom);
			selMarkerLocal.draw(canvas);
			if (game.getPhase() == Phase.AWAIT_REVEAL
			|| game.getPhase() == Phase.COMMIT_ANSWER) {
				String timeStr = game.formatTime(localPlayer.getPlayerIndex());
				// Time text is centered on the marker's middle, 0.8 heights from the edge, with
				// its baseline at 60% of the rect's height.
				canvas.drawText(timeStr, (int)(bounds.right - markerSize * 0.8f), (4*bounds.top + 6*bounds.bottom)/10, paint);
			}
		}
		if (selMarkerRemote != null) {
			selMarkerRemote.setBounds((int)(bounds.left + 0.3f * markerSize), bounds.top,
					(int)(bounds.left + 1.3f * markerSize), bounds.bottom);
			selMarkerRemote.draw(canvas);
			if (game.getPhase() == Phase.AWAIT_REVEAL) {
				String timeStr = game.formatTime(remotePlayer.getPlayerIndex());
				canvas.drawText(timeStr, (int)(bounds.left + markerSize * 0.8f), (4*bounds.top + 6*bounds.bottom)/10, paint);
			}
		}
		paint.setTextSize(bounds.height() * 3 / 5);
		// score text
		if (selMarkerLocalText != null) {
			paint.setTextAlign(Paint.Align.RIGHT);
			// Score text ends 1.4 heights from the right edge, just left of the marker; during
			// REVEAL_ANSWERS it starts width/8 further right and slides back over 1200 ms, e.g.
			// width 200 and elapsed 600 gives an offset of 12.5 px.
			float x = bounds.right - markerSize*1.4f, y = bounds.top + bounds.height()*0.7f;
			if (game.getPhase() == Phase.REVEAL_ANSWERS) {
				elapsed = game.getElapsed();
				x += Math.max(0.0f, bounds.width()/8 * (1.0f - elapsed/1200.0f));
			}
			paint.setColor(GameView.YELLOW);
			canvas.drawText(selMarkerLocalText, x, y, paint);
		}
		if (selMarkerRemoteText != null) {
			paint.setTextAlign(Paint.Align.LEFT);
			// Mirror of the local score: left-aligned beside the left marker, sliding in from
			// further left.
			float x = bounds.left + markerSize*1.4f, y = bounds.top + bounds.height()*0.7f;
			if (game.getPhase() == Phase.REVEAL_ANSWERS) {
				elapsed = game.getElapsed();
				x -= Math.max(0.0f, bounds.width()/8 * (1.0f - elapsed/1200.0f));
			}
			paint.setColor(GameView.ORANGE);
			canvas.drawText(selMarkerRemoteText, x, y, paint);
		}
		// Drawn last so the overlay covers background, text and markers alike.
		if (highlighted) {
			paint.setColor(HIGHLIGHT_COLOR);
			canvas.drawRect(bounds, paint);
		}
	}

	
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}


}
