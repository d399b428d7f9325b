/*
 * Switches the activity's screen to a newly inflated layout inside its ViewFlipper with a fade,
 * one switch at a time. showLayout returns false while a previous switch is still running; the
 * flag is cleared only after the fade-in ends and the old view has been removed. Ads are cleared
 * and reattached to the new layout's ad container on each switch.
 */
package app.quiz.render;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.melmerel.quiz.App;
import com.melmerel.quiz.IntroBackgroundView;
import com.melmerel.quiz.MainActivity;
import com.melmerel.quiz.R;

public class TransitionHandler {

    private MainActivity activity;

    /**
     * Set when a switch starts and cleared in the posted runnable once the fade-in has finished.
     */
    private boolean transitioning;

    public TransitionHandler(MainActivity activity) {
        super();
        this.activity = activity;
    }

    public boolean showLayout(final int layout, boolean showAds) {
        if(transitioning) return false;

        transitioning = true;
        // Clears ads before attaching them to the new layout's container.
        activity.getAdManager().clear();

        final ViewFlipper flipper = (ViewFlipper)activity.findViewById(R.id.viewFlipper);
        final View layoutView = activity.getLayoutInflater()
            .inflate(layout, null, false);
        activity.getAdManager().attachAdContainer((ViewGroup)layoutView.findViewById(R.id.AdLayout));
        activity.getAdManager().setAdsEnabled(showAds);
        // For one market name the title image is swapped for a different drawable, if the layout
        // has that view.
        if(App.marketName.equals("blackberry")) {
            ImageView imgView = (ImageView)layoutView.findViewById(R.id.image_title);
            if(imgView!=null) {
                imgView.setImageResource(R.drawable.title_robot);
            }
        }
        flipper.setOutAnimation(activity, android.R.anim.fade_out);
        flipper.setInAnimation(activity, android.R.anim.fade_in);

        // The listener is attached to the fade-in just set, so the cleanup runs when the new view
        // has fully appeared.
        flipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Remove out-animation only after this animation has finished
                flipper.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the animation callback returns; clearing both animations
                        // first keeps removeViewAt from animating, and the old view at index 0 is
                        // removed only when there is more than one child, as on the first switch
                        // there is not.
                        Logger.info("TransitionHandler", "Animation complete - remove item 0");
                        flipper.setOutAnimation(null);
                        flipper.setInAnimation(null);
                        if(flipper.getChildCount() > 1) {
                            flipper.removeViewAt(0);
                        }
                        IntroBackgroundView introBackground = (IntroBackgroundView)layoutView.findViewById(R.id.IntroBackgroundView);
                        // The intro background, if the new layout has one, is made visible only
                        // after the fade.
                        if(introBackground!=null) introBackground.setVisibility(View.VISIBLE);
                        transitioning = false;
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                Logger.info("TransitionHandler", "Animation start");
            }
        });

        // The new view is added last and showNext moves to it, which starts both fade animations.
        flipper.addView(layoutView);
        flipper.showNext();

        // True only means the switch has started; it finishes asynchronously when the fade-in
        // ends.
        return true;
    }
}
