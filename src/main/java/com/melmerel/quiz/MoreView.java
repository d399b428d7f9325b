/*
 * Wires the links screen once it is inflated. Each button hands MainActivity.openUri a short
 * path-like name together with a URI built by the activity's LinkBuilder, and the back button
 * returns to the intro. The link builder and player profile are fetched once here and captured by
 * the click listeners, which read the player id each time a scores or rankings link is tapped.
 * Nothing is wired when the context is not a MainActivity.
 */
package com.melmerel.quiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import model.PlayerProfile;

import app.quiz.render.LinkBuilder;

public class MoreView extends LinearLayout {

    private MainActivity activity;

    public MoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof MainActivity)
            this.activity = (MainActivity) context;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        if (activity == null)
            return;
        final LinkBuilder linkBuilder = activity.getWebUrls();
        // Captured once here; its id is read again on every tap.
        final PlayerProfile playerProfile = activity.getPlayerProfile();

        findViewById(R.id.view_melmerel).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.openUri("/homepage", linkBuilder.getHomepageUri());
            }
        });
        Button webPageButton = (Button) findViewById(R.id.button_view_web);
        // For one market name the web button swaps its left icon for a fixed-size drawable; other
        // markets keep the layout's icon.
        if (App.marketName.equals("blackberry")) {
            // use a fixed-size icon on blackberry
            webPageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_robot_32, 0, 0, 0);
        }
        webPageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.openUri("/webpage", linkBuilder.getWebpageUri());
            }
        });
        webPageButton = (Button) findViewById(R.id.button_web_highs);
        webPageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.openUri("/webscores", linkBuilder.getHiscoreUri(playerProfile.getId(), 0));
            }
        });
        webPageButton = (Button) findViewById(R.id.button_web_rankings);
        webPageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.openUri("/webrankings", linkBuilder.getRankingUri(playerProfile.getId()));
            }
        });
        Button marketButton = (Button) findViewById(R.id.button_more_apps);
        // Hidden when no more-apps URI exists; the listener is still attached, but the button
        // cannot be tapped while gone.
        if (linkBuilder.getMarketMoreUri() == null) {
            // hide the more apps button in case the market uri is unavailable
            marketButton.setVisibility(View.GONE);
        }
        marketButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.openUri("/marketapps", linkBuilder.getMarketMoreUri());
            }
        });
        Button finishedButton = (Button) findViewById(R.id.button_back);

        finishedButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.showIntro();
            }
        });
    }
}
