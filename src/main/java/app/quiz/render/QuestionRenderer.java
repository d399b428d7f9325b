/*
 * Lays out one question in the constructor and repaints it on every draw call. The constructor
 * turns the question's hint into an optional image, wraps the text to 82% of the width (up to four
 * lines without an image, one with), and stores the text size, the first baseline and the line
 * spacing; draw reuses these to paint the background, a "Q n/m" counter, the lines and the image
 * in the lower half. Nothing is drawn until setVisible(true), and a null question or text leaves
 * the line list empty.
 */
package app.quiz.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.melmerel.quiz.R;

import app.quiz.Game;
import app.quiz.Question;

/**
 * Display a question with its number, text and optional image.
 *
 * To show a question image drawable use a hint value that is the drawable name,
 * or use a hint of the form "QuantityImageCreator:[drawable]:[int]" to show an image made
 * of n=int instances of the supplied drawable.
 */
public class QuestionRenderer {

    private Drawable image, background;

    private Rect bounds;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float textSize;

    /**
     * Empty by default so draw's loop runs zero times when the constructor returns early.
     */
    private String[] lines = new String[0];

    private int firstLineY, lineSpacing;

    private boolean visible;

    public QuestionRenderer(Context context, Rect bounds, Question question) {
        this.bounds = bounds;

        Resources resources = context.getResources();
        background = resources.getDrawable(R.drawable.question_bg);

        float density = context.getResources().getDisplayMetrics().density;

        paint.setStyle(Paint.Style.FILL);
        // Shadow offset and blur are one density unit, so they scale with screen density.
        paint.setShadowLayer(density, density, density, Color.DKGRAY);

        if(question == null) {
            Logger.error("QuestionRenderer", "Error: question was null");
            return;
        }

        if(question.getHint()!=null) {
            // One part names a drawable; "QuantityImageCreator:name:n" builds a counted image; any
            // other form, or that prefix with fewer than three parts, leaves image null.
            String strParts[] = question.getHint().split(":");

            if(strParts.length==1) {
                // getIdentifier returns 0 when no drawable has that name, which leaves the
                // question without an image.
                int imageId = resources.getIdentifier(strParts[0], "drawable", context.getPackageName());
                if(imageId > 0) {
                    image = resources.getDrawable(imageId);
                } else {
                    image = null;
                }
            } else if(strParts[0].equals("QuantityImageCreator")) {
                if(strParts.length >= 3) {
                    int imageHeight = bounds.height() / 2;
                    // Builds the image at half the height with a 14:9 shape, e.g. a 360 px tall
                    // area gives 280x180.
                    int imageWidth = imageHeight * 14 / 9;

                    int imageId = resources.getIdentifier(strParts[1], "drawable", context.getPackageName());
                    if(imageId > 0) {
                        Drawable qty = resources.getDrawable(imageId);
                        // The third part must be a decimal integer, since Integer.parseInt throws
                        // on anything else.
                        int n = Integer.parseInt(strParts[2]);
                        this.image = new QuantityImageCreator(imageWidth, imageHeight).createQuantityImage(qty, n);
                    } else {
                        this.image = null;
                    }
                }
            }
        }

        if(question.getText()==null) {
            return;
        }

        int maxTextWidth = bounds.width() * 82  / 100;
        // Text size is 2/11 of the height, e.g. 40 px for a 220 px area.
        paint.setTextSize(bounds.height() * 2 / 11);

        if(this.image==null) {
            this.lines = TextWrapUtils.fitTextLines(question.getText(), paint, maxTextWidth, 4);
            this.firstLineY = bounds.top + (bounds.height() * 6 / 10);
        } else {
            this.lines = TextWrapUtils.fitTextLines(question.getText(), paint, maxTextWidth, 1);
            // With an image the single line sits in the upper third; without one, the text block
            // is centred at 60% of the height.
            this.firstLineY = bounds.top + (bounds.height() * 4 / 12);
        }
        this.textSize = paint.getTextSize();
        // Spacing is 1.5 times the text size, capped so all lines fit: textSize 40, two lines and
        // height 220 give min(60, 73) = 60.
        this.lineSpacing = Math.min((int)(textSize * 3 / 2), bounds.height()/(lines.length+1));
    }

    public void draw(Game game, Canvas canvas) {
        if(!visible) {
            return;
        }

        if(background != null) {
            background.setBounds(bounds);
            background.draw(canvas);
        }

        paint.setTextSize(bounds.height() / 10);
        paint.setTextAlign(Paint.Align.LEFT);
        String str = "Q" + (game.getRound()+1) + "/" + game.getQuestionCount();
        // Positions the counter one tenth of the width and height in from the top-left corner,
        // since left*9/10 + right/10 equals left + width/10.
        canvas.drawText(str, bounds.left * 9/10 + bounds.right/10,
                bounds.top * 9/10 + bounds.bottom/10, paint);

        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        // text
        for(int i=0; i<lines.length; i++) {
            // The scale is reset so each line is measured at full width; lines wider than 82% are
            // squeezed horizontally to fit.
            paint.setTextScaleX(1.f);
            int maxTextWidth = bounds.width() * 82  / 100;
            float xScale = paint.measureText(lines[i]) / maxTextWidth;
            if(xScale > 1.0f) {
                paint.setTextScaleX(1.0f / xScale);
            }


            int textX = bounds.centerX();
            // Centres the block on firstLineY: three lines with spacing 60 sit at -60, 0 and +60.
            int textY = firstLineY - (((lines.length-1) * lineSpacing) / 2) + lineSpacing * i;

            int timeElapsed = game.getElapsed();
            // Setting white also restores full alpha, so the fade below only applies while its
            // condition holds.
            paint.setColor(Color.WHITE);

            if(game.getPhase()==Game.Phase.SHOW_QUESTION && timeElapsed < 500) {
                // Alpha ramps from 0 to 255 over the first 500 of elapsed time, e.g. 250 gives
                // 127.
                paint.setAlpha(timeElapsed * 255 / 500);
            }

            canvas.drawText(lines[i], textX, textY, paint);
        }

        // image
        if(image!=null) {
            int imageHeight = bounds.height() / 2;
            // Keeps the image's own aspect ratio at half the area height, raised one twelfth of
            // the height above the bottom edge.
            int imageWidth = imageHeight * image.getIntrinsicWidth() / (image.getIntrinsicHeight());
            Rect imageRect = new Rect(bounds.centerX() - imageWidth/2, bounds.bottom - imageHeight - bounds.height() / 12,
                    bounds.centerX() + imageWidth/2, bounds.bottom - bounds.height() / 12);
            paint.setColor(Color.LTGRAY);
            // A light grey rectangle is drawn behind the image first.
            canvas.drawRect(imageRect, paint);
            image.setBounds(imageRect);
            image.draw(canvas);
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
