/*
 * Draws the game header strip: a pre-scaled background bitmap, a centered title that depends on
 * the game phase, the local player's name right-aligned in yellow and the non-local player's name
 * left-aligned in orange. Against a remote human opponent it also draws each player's achievement
 * star, chosen once in the constructor from that player's skill. The scaled bitmap is owned here
 * and freed by release.
 */
package app.quiz.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.melmerel.quiz.App;
import com.melmerel.quiz.GameView;
import com.melmerel.quiz.R;

import app.quiz.Game;
import app.quiz.Player;

public class HeaderView {
	
	private Rect bounds;
	private Bitmap headerBitmap;

	private Paint bitmapPaint;
	private Paint textPaint;
	
	private Drawable localStar;

	private Drawable remoteStar;
	public HeaderView(Context context, Rect bounds, Game game) {
		this.bitmapPaint = new Paint();
		this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Resources resources = context.getResources();

		this.bounds = bounds;
		// The header is decoded once and scaled to the bounds. The decoded copy is recycled only
		// when scaling produced a different bitmap.
		Bitmap original = BitmapFactory.decodeResource(resources, R.drawable.game_header);
		this.headerBitmap = Bitmap.createScaledBitmap(original, bounds.width(), bounds.height(), false);
		if (original != this.headerBitmap) original.recycle();

		Player local = Player.findHumanLocal(game.getPlayers());
		Player other = Player.findNonLocal(game.getPlayers());
		// Stars exist only against a remote human opponent. local must be non-null here. A skill
		// with no matching "achieve_star" drawable leaves that star null, and it is skipped when
		// drawing.
		if (other != null && other.getType()==Player.PlayerType.HUMAN_REMOTE) {
			
			// local player achievement star(s)
			String drawableName = "achieve_star" + local.getSkill();			
			int id = resources.getIdentifier(drawableName, "drawable", context.getPackageName());
			if (id > 0) {
				this.localStar = resources.getDrawable(id);
			}

			// remote player achievement star(s)
			drawableName = "achieve_star" + other.getSkill();			
			id = resources.getIdentifier(drawableName, "drawable", context.getPackageName());
			if (id > 0) {
				this.remoteStar = resources.getDrawable(id);
			}
		}
		
		this.textPaint.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * Recycles the header bitmap, so draw must not be called afterwards.
	 */
	public void release() {
		this.headerBitmap.recycle();
	}
	
	public void draw(Game game, Canvas canvas) {
		canvas.drawBitmap(headerBitmap, bounds.left, bounds.top, bitmapPaint);
		
		String title;
		// The start, choose and game-over phases show fixed titles. Every other phase shows the
		// committed category's code, or a fallback when none is committed.
		if (game.getPhase()==Game.Phase.START_TURN || game.getPhase() == Game.Phase.SELECT_CATEGORY || game.getPhase() == Game.Phase.GAME_OVER) {
			if (game.getPhase()==Game.Phase.START_TURN) {
				title = App.appName;
			} else if (game.getPhase()==Game.Phase.SELECT_CATEGORY) {
				title = "Choose Category";
			}else if (game.getPhase()==Game.Phase.GAME_OVER) {
				title = "Game Over";
			} else {
				title ="";
			}
		} else if (game.getCommittedCategory() != null) {
			title = game.getCommittedCategory().getCode();
		} else {
			title = "Unknown Category";
		}
		
		// Draw title
		textPaint.setColor(Color.WHITE);
	    // Title height is 3/7 of the header with its baseline at mid-height, centered by
	    // subtracting half its measured width from centerX.
	    textPaint.setTextSize(3*bounds.height() / 7);
	    float len = this.textPaint.measureText(title);
	    canvas.drawText(title, bounds.centerX()-len/2, bounds.top+bounds.height()/2, this.textPaint);
 	    
		// Draw local player name
	    int yText = bounds.top + 4*bounds.height() / 5;
	    // Both names share a baseline at 4/5 of the header height and a size of a third of it.
	    // Each sits width/20 in from its edge, and the local name is measured so that its right
	    // end lands there.
	    textPaint.setTextSize(bounds.height() / 3);
	    textPaint.setColor(GameView.YELLOW);
 	    Player player = Player.findHumanLocal(game.getPlayers());
 	    if (player != null) {
 	 	    String text = player.getName();
 	 	    float offset = bounds.width() / 20;
 	 	    len = this.textPaint.measureText(player.getName());
 	    	canvas.drawText(text, bounds.right-offset-len, yText, this.textPaint);
 	    }
 	    
		// Draw other Player name
	    textPaint.setColor(GameView.ORANGE);
	    player = Player.findNonLocal(game.getPlayers());
 	    if (player != null) {
 	 	    String text = player.getName();
 	 	    float offset = bounds.width() / 20;
	    	canvas.drawText(text, bounds.left+offset, yText, this.textPaint);
 	    }

 	    // player now holds the non-local player, so stars appear only against a remote human,
 	    // matching the constructor.
 	    if (player !=null && player.getType() == Player.PlayerType.HUMAN_REMOTE) {
			// Each star is a square half the header high, starting height/20 below the top. For
			// height 100 the local star spans right-100 to right-50 and the remote star spans
			// left+50 to left+100, both from top+5 to top+55.
			int left = bounds.right - bounds.height()/2 * 2;
			int top = bounds.top + bounds.height() / 20;
			int right = bounds.right - bounds.height() / 2;
			int bottom = bounds.top + bounds.height() / 20 + bounds.height() /2;
			
			Rect localRect = new Rect(left, top, right, bottom);
	    	if (this.localStar != null) {
	    		this.localStar.setBounds(localRect);
	    		this.localStar.draw(canvas);
	    	}

			left = bounds.left + bounds.height()/2;
			top = bounds.top + bounds.height() / 20;
			right = bounds.left + bounds.height()/2 * 2;
			bottom = bounds.top + bounds.height() / 20 + bounds.height() /2;
			Rect remoteRect = new Rect(left, top, right, bottom);
	    	if (this.remoteStar != null) {
	    		this.remoteStar.setBounds(remoteRect);
	    		this.remoteStar.draw(canvas);
	    	}
 	    }
	}
}
