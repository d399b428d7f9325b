package com.melmerel.quiz;

import android.app.Application;
import android.content.pm.PackageManager;

import j1.d_2;
import j1.e_2;
import j1.h_2;
import j1.k_2;

import app.quiz.render.Logger2;

/**
 * Application entry point; its static fields are filled in onCreate and read by the views, so they
 * hold null until then.
 */
public class App extends Application {

    public static final String TAG = App.class.getName();
    // app name
    public static String appName;
    // app version
    public static String versionName;
    // market name
    public static String marketName;
    // Analytics object provides access to the tracker.
    public static d_2 analytics;
    // analytics tracker
    public static k_2 tracker;

    @Override
    public void onCreate() {
        // initialise strings
        appName = getString(R.string.app_name);
        // Falls back to "?" when the package info cannot be read; HelpView compares against this
        // value.
        versionName = readVersionName();
        marketName = getString(R.string.market_name);
        Logger2.info(TAG, "onCreate " + appName + " " + versionName + " " + marketName);

        // initialise analytics
        analytics = d_2.h(this);
        // Must run after analytics is assigned above, as must initTracker, which reads it.
        analytics.l(300);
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
        Logger2.info(TAG, "tracker init");
        tracker = analytics.j("UA-XXXXXXX-X");
        tracker.c(true);
        tracker.b(true);
    }

    /**
     * Throws if called before onCreate has set tracker.
     */
    public void trackEvent(String category, String action, String label, int value) {
        Logger2.info(TAG, "track event " + category + "," + action + "," + label + "," + value);
        tracker.d(new e_2()
                .e(category)
                .d(action)
                .f(label)
                .g(value)
                .a());
    }

    public void trackScreen(String screenName) {
        // pass the screen name to the tracker
        Logger2.info(TAG, "track view " + screenName);
        tracker.h(screenName);
        // send a screen view with version and market as custom dimensions
        tracker.d(new h_2()
                .c(1, versionName)
                .c(2, marketName)
                .a());
    }

    public void dispatchTracker() {
        Logger2.info(TAG, "tracker dispatch");
        analytics.f();
    }
}
