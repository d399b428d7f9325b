package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics tracker: it stamps each hit with its property id and the current
 * screen name and hands it to its GoogleAnalytics to keep.
 */
public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;
    private String screenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enabled) {
        exceptionReporting = enabled;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    /** Sets the screen name sent with later hits. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit built by a HitBuilders builder. */
    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(hit);
        sent.put("tid", trackingId);
        if (screenName != null)
            sent.put("cd", screenName);
        analytics.keep(sent);
    }
}
