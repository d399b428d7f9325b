/*
 * Sets up process-wide state when the application starts. It reads the app name, version name and
 * market name into static fields that other classes such as HelpView read. It then creates the
 * Google Analytics instance and one tracker. trackEvent and trackScreen send hits through that
 * tracker, and dispatchTracker pushes queued hits out early. The tracking methods use the static
 * analytics and tracker fields, which stay null until onCreate has run.
 */
package com.melmerel.quiz;

import android.app.Application;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.quiz.render.Logger;

public class App extends Application {

    public static final String TAG = App.class.getName();
    // app name
    public static String appName;
    // app version
    public static String versionName;
    // market name
    public static String marketName;
    // Analytics object provides access to the tracker.
    public static GoogleAnalytics analytics;
    // analytics tracker
    public static Tracker tracker;

    @Override
    public void onCreate() {
        // initialise strings
        appName = getString(R.string.app_name);
        // Gets "?" instead of an exception when the package lookup fails.
        versionName = readVersionName();
        marketName = getString(R.string.market_name);
        Logger.info(TAG, "onCreate " + appName + " " + versionName + " " + marketName);

        // initialise analytics
        analytics = GoogleAnalytics.getInstance(this);
        // Hits are held locally and sent every 300 seconds; dispatchTracker forces an earlier
        // send.
        analytics.setLocalDispatchPeriod(300);
        // Must come after getInstance, since initTracker builds the tracker from the analytics
        // field.
        initTracker();
    }

    private String readVersionName() {
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            versionName = "?";
        }
        return versionName;
    }

    private void initTracker() {
        Logger.info(TAG, "tracker init");
        tracker = analytics.newTracker("UA-XXXXXXX-X");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Logger.info(TAG, "track event " + category + "," + action + "," + label + "," + value);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    public void trackScreen(String screenName) {
        // pass the screen name to the tracker
        Logger.info(TAG, "track view " + screenName);
        // The screen name stays set on the tracker, so later event hits also carry it.
        tracker.setScreenName(screenName);
        // send a screen view with version and market as custom dimensions
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, versionName)
                .setCustomDimension(2, marketName)
                .build());
    }

    public void dispatchTracker() {
        Logger.info(TAG, "tracker dispatch");
        analytics.dispatchLocalHits();
    }
}
