/*
 * Fills in the help screen after inflation. It shows a recent-changes list with a mark on each
 * versioned entry and loads the help page into a web view. Its buttons open the web page, open
 * this app's market page, show the debug dialog or return to the intro. Every action goes through
 * the hosting MainActivity, and the texts read App's static strings, so App.onCreate must already
 * have run. When the context is not a MainActivity, onFinishInflate returns early and nothing is
 * filled or wired.
 */
package com.melmerel.quiz;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.quiz.render.LinkBuilder;

public class HelpView extends LinearLayout {

    private MainActivity activity;
    /**
     * Matches an optional v or V, then a run of digits and dots captured as group 1, then a colon;
     * for "v1.4: new levels" group 1 is "1.4".
     */
    private final Pattern VERSION_PATTERN = Pattern.compile("[v|V]?([\\d\\.]+):.*");

    public HelpView(Context context, AttributeSet attrs) {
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

        // load upgrade notification if available
        TextView text = (TextView) findViewById(R.id.helpRecentChanges);
        if (text != null && !TextUtils.isEmpty(activity.getRecentChanges())) {
            // Clears any layout text so the list starts with just the heading.
            text.setText(null);
            text.append(Html.fromHtml("<b>Recent Changes:</b>"));
            for (String line : activity.getRecentChanges().split("\\|")) {
                text.append("\n");
                // mark changes included in the installed version
                Matcher matcher = VERSION_PATTERN.matcher(line);
                if (matcher.matches()) {
                    String versionText = matcher.group(1);
                    // Versions compare as strings: with "1.3" installed, "1.2" compares negative
                    // and gets a check, while "1.4" gets a cross; lines without a version prefix
                    // get no mark.
                    boolean includedInInstalled = versionText.compareTo(App.versionName) <= 0;
                    text.append(includedInInstalled ? "✓ " : "✗ ");
                }
                text.append(line);
            }
            text.setVisibility(View.VISIBLE);
        }

        WebView help = (WebView) findViewById(R.id.helpWebView);
        // The help page address is read from a string resource and loaded directly into the web
        // view.
        help.loadUrl(activity.getResources().getString(R.string.help_file));

        Button webPageButton = (Button) findViewById(R.id.buttonShowWebPage);
        webPageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openUri("/webpage", linkBuilder.getWebpageUri());
            }
        });

        Button appPageButton = (Button) findViewById(R.id.buttonShowThisApp);
        // A null market URI hides both the app button and the rating section.
        if (linkBuilder.getMarketAppUri(activity.getPackageName()) == null) {
            // hide the app button in case the market uri is unavailable
            appPageButton.setVisibility(View.GONE);
            findViewById(R.id.helpRating).setVisibility(View.GONE);
        }
        appPageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.openUri("/marketapp-" + activity.getPackageName(),
                        linkBuilder.getMarketAppUri(activity.getPackageName()));
            }
        });
        // show version and copyright
        TextView aboutText = (TextView) findViewById(R.id.helpCopyright);
        aboutText.setText(App.appName + " v" + App.versionName + "-" + App.marketName
                + "\nCopyright 2011-2015 Acme Studio");
        TextView debugText = (TextView) findViewById(R.id.helpDebug);
        debugText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialogs.showDebug(activity);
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
