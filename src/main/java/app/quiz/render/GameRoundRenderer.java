/*
 * Draws a status strip for the current round inside one fixed rectangle, choosing what to show
 * from the game phase: category prompts, joker icons, a countdown bar with played jokers,
 * per-player result words with the score, or a waiting notice. draw does nothing and containsPoint
 * reports false until setActive(true), so drawing and hit-testing switch on and off together. One
 * text Paint and one fill Paint are reused and restyled on every call, so each branch sets colour
 * and size before it draws.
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

public class GameRoundRenderer {

    /**
     * Gates both draw and containsPoint; false until setActive is called.
     */
    private boolean active;

    private Rect bounds;

    private Paint fillPaint = new Paint();

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Inner rectangle inset by a quarter of the width and height on each side, e.g. bounds
     * 0,0,400,80 give 100,20,300,60.
     */
    private Rect barBounds;

    private Drawable jokerDrawable, jokerSelectedDrawable;

    /**
     * Picked by round number modulo the array length, so consecutive rounds cycle through the
     * words: round 7 gives index 1, "Right" or "Wrong".
     */
    public static String[] correctMessages = new String[] { "Correct", "Right", "Nice", "Sweet", "Great", "Perfect" };
    public static String[] wrongMessages = new String[] { "Incorrect", "Wrong", "Whoops", "Meh", "Unlucky", "Doh" };

    public GameRoundRenderer(Resources resources, Rect bounds) {
        this.bounds = bounds;
        this.barBounds = new Rect(bounds.left + bounds.width() / 4, bounds.top + bounds.height() / 4,
                bounds.right - bounds.width() / 4, bounds.bottom - bounds.height() / 4);
        this.jokerDrawable = resources.getDrawable(R.drawable.joker);
        this.jokerSelectedDrawable = resources.getDrawable(R.drawable.joker_selected);

        // draw switches this Paint to FILL before its first use, so this style only lasts until
        // then.
        textPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The player's joker sits on the right, one strip-height wide and ending half a height from
     * the right edge; the opponent's mirrors it on the left. With right 400 and height 80 the
     * player's icon spans 280 to 360.
     */
    private void drawJokers(Canvas canvas, boolean playerJoker, boolean opponentJoker) {
        if(playerJoker) {
            jokerDrawable.setBounds(new Rect(bounds.right - bounds.height() * 3 / 2, bounds.top, bounds.right - bounds.height() / 2, bounds.bottom));
            jokerDrawable.draw(canvas);
        }
        if(opponentJoker) {
            jokerDrawable.setBounds(new Rect(bounds.left + bounds.height() / 2, bounds.top, bounds.left + bounds.height() * 3 / 2, bounds.bottom));
            jokerDrawable.draw(canvas);
        }
    }

    private void drawCentredText(Canvas canvas, String str) {
        // Baseline two thirds down the strip; null text draws nothing.
        int y = bounds.top + bounds.height() * 2 / 3;
        if(str != null) {
            canvas.drawText(str, (int) (bounds.centerX() - textPaint.measureText(str) / 2), y, textPaint);
        }
    }

    /**
     * The local label is right-aligned to end 0.3 heights from the right edge in yellow, and the
     * remote label starts 0.3 heights from the left in orange; each sets its colour just before
     * drawing.
     */
    private void drawPlayerLabels(Canvas canvas, String localText, String remoteText) {
        int y = bounds.top + bounds.height() * 2 / 3;
        if(localText!=null) {
            int x = (int) (bounds.right - bounds.height() * 3 / 10 - textPaint.measureText(localText));
            textPaint.setColor(GameView.YELLOW);
            canvas.drawText(localText, x, y, textPaint);
        }
        if(remoteText!=null) {
            int x = bounds.left + bounds.height() * 3 / 10;
            textPaint.setColor(GameView.ORANGE);
            canvas.drawText(remoteText, x, y, textPaint);
        }
    }

    /**
     * The red fill grows from the bar's left edge by timerFraction of its width, e.g. 0.25 on a
     * 200-wide bar fills 50 px, and the grey outline is drawn over it afterwards.
     */
    private void drawTimerBar(Canvas canvas, float timerFraction) {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.RED);
        canvas.drawRect(new Rect(barBounds.left, barBounds.top, ((int)(barBounds.width() * timerFraction) + barBounds.left),
                barBounds.bottom), fillPaint);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setColor(Color.GRAY);
        canvas.drawRect(barBounds, fillPaint);
    }

    /**
     * Touch coordinates are truncated to whole pixels before the test.
     */
    public boolean containsPoint(float x, float y) {
        return (active && bounds.contains((int)x, (int)y));
    }

    public void draw(Game game, Canvas canvas) {
        if(!active) {
            return;
        }

        // opponent can be null, as in a one-player game, so the branches below test it before use.
        Player player = Player.findHumanLocal(game.getPlayers());
        Player opponent = Player.findNonLocal(game.getPlayers());

        // Paints the dark grey background with the text Paint, which also leaves it in FILL style
        // for the text.
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.DKGRAY);
        canvas.drawRect(bounds, textPaint);

        String str = null;

        // Only the two category phases reach the shared centred-text call at the end; every other
        // branch returns early.
        if(game.getPhase()==Game.Phase.SELECT_CATEGORY) {
            textPaint.setColor(GameView.YELLOW);
            // Orange marks the opponent's turn; yellow is kept for the local player.
            if(opponent != null && game.isCurrentPlayer(opponent.getPlayerIndex())) {
                textPaint.setColor(GameView.ORANGE);
                str = "Opponent to choose";
            } else {
                str = "Choose preferred category";
            }
        } else if (game.getPhase()==Game.Phase.COMMIT_CATEGORY) {
            textPaint.setColor(GameView.YELLOW);
            if(opponent != null && game.isCurrentPlayer(opponent.getPlayerIndex())) {
                textPaint.setColor(GameView.ORANGE);
            }
            str = (game.getCommittedCategory() != null) ? "Selected " + game.getCommittedCategory().getName() : "Selected Unknown";
        } else if(game.getPhase() == Game.Phase.SHOW_QUESTION) {
            // With height 80, jokerSize is 60; three jokers about centreX 200 start at 110 and
            // occupy 110-170, 170-230 and 230-290.
            int jokerSize = bounds.height() * 3 / 4; // 3-quarter height
            int jokerStartX = bounds.centerX() - game.getJokers() * jokerSize / 2; // centred

            for(int i=0; i<game.getJokers(); i++) {
                Rect jokerRect = new Rect(i * jokerSize + jokerStartX, bounds.top, (i+1) * jokerSize + jokerStartX, bounds.top + jokerSize);
                // Only the last icon switches to the selected image, and only once the player has
                // played a joker.
                Drawable drawable = (i==(game.getJokers()-1) && game.hasPlayedJoker(player)) ? jokerSelectedDrawable : jokerDrawable;
                drawable.setBounds(jokerRect);
                drawable.draw(canvas);
            }
            if(game.getJokers() > 0) {
                String jokerText = "Play a joker for double points";
                textPaint.setColor(GameView.YELLOW);
                textPaint.setTextSize(bounds.height() / 5);
                float measure = textPaint.measureText(jokerText);
                canvas.drawText(jokerText, bounds.centerX() - (measure / 2), bounds.bottom - bounds.height() / 12, textPaint);
            }
            return;
        } else if(game.getPhase() == Game.Phase.SHOW_QUESTION_ANSWERS || game.getPhase() == Game.Phase.COMMIT_ANSWER
                || game.getPhase() == Game.Phase.AWAIT_REVEAL) {
            // Display time is divided by 10000, so 2500 leaves a fraction of 0.75; the bar shrinks
            // as display time grows.
            float timerFraction = 1.0f - (game.getDisplayTime() / 10000.0f);
            drawTimerBar(canvas, timerFraction);

            drawJokers(canvas, game.hasPlayedJoker(player), game.hasPlayedJoker(opponent));

            if(game.getPhase() == Game.Phase.COMMIT_ANSWER) {
                textPaint.setColor(GameView.YELLOW);
                String waitingText = "await opponent...";
                textPaint.setTextSize(bounds.height()/3);
                drawCentredText(canvas, waitingText);
            }
            return;
        } else if(game.getPhase() == Game.Phase.REVEAL_ANSWERS) {
            textPaint.setTextSize(bounds.height() / 2);
            // Both result labels share the half-height text size set just above.
            drawPlayerLabels(canvas, resultText(game, player), resultText(game, opponent));

            int y = bounds.top + bounds.height() * 5 / 6;
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(bounds.height() / 4);
            canvas.drawText("score", (int)(bounds.centerX() - textPaint.measureText("score")/2), bounds.top + bounds.height() / 4, textPaint);
            textPaint.setTextSize(bounds.height() * 3 / 5);
            // Opponent total comes first, on the left, matching the side of the opponent's label;
            // with a single player only the player's total is shown.
            String score = (game.getPlayers().length > 1) ? (game.totalScore(opponent) + " : " + game.totalScore(player))
                                    : String.valueOf(game.totalScore(player));
            canvas.drawText(score, (int) (bounds.centerX() - textPaint.measureText(score) / 2), y, textPaint);
            return;
        } else if((game.getPhase() == Game.Phase.AWAIT_ADVANCE || game.getPhase() == Game.Phase.START_TURN) && opponent != null && opponent.getType() == Player.PlayerType.HUMAN_REMOTE) {
            String waitingText = null;
            textPaint.setColor(GameView.YELLOW);
            textPaint.setTextSize(bounds.height() / 2);
            if(game.getPhase() == Game.Phase.AWAIT_ADVANCE)
                waitingText = "await opponent...";
            else if(game.getPhase() == Game.Phase.START_TURN)
                waitingText = "Synchronizing...";
            drawCentredText(canvas, waitingText);
            return;
        } else {
            return;
        }

        // Reached only from the select and commit category phases, using the str and colour they
        // chose.
        textPaint.setTextSize(bounds.height() * 2 / 5);
        drawCentredText(canvas, str);
    }

    /**
     * Returns null outside REVEAL_ANSWERS or for a null player, which drawPlayerLabels then skips.
     * A correct answer that earned no points this round reads "Too slow", an answer of -2 reads
     * "Out of time", and anything else gets a wrong-answer word.
     */
    public String resultText(Game game, Player player) {
        String result = null;

        if(player != null) {
            if(game.getPhase()==Game.Phase.REVEAL_ANSWERS) {
                if(game.getCurrentQuestion().getCorrectIndex() == game.getAnswer(player.getPlayerIndex())) {
                    if(game.getScore(player, game.getRound())>0) {
                        result = correctMessages[game.getRound() % correctMessages.length];
                    } else {
                        result = "Too slow";
                    }
                } else if(game.getAnswer(player.getPlayerIndex())==-2) {
                    result = "Out of time";
                } else {
                    result = wrongMessages[game.getRound() % wrongMessages.length];
                }
            }
        }
        return result;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
