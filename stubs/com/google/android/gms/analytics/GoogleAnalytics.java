package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics service's entry point. It sends nothing anywhere: trackers keep the
 * hits they are sent, and dispatchLocalHits() moves them to the dispatched list.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private int dispatchPeriod;
    private final List<Map<String, String>> pending = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> dispatched = new ArrayList<Map<String, String>>();

    /** The instance for a context. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /** Sets the local dispatch period in seconds. */
    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
    }

    /** A tracker for a property id. */
    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** Dispatches the hits kept so far. */
    public synchronized void dispatchLocalHits() {
        dispatched.addAll(pending);
        pending.clear();
    }

    synchronized void keep(Map<String, String> hit) {
        pending.add(hit);
    }

    public synchronized List<Map<String, String>> getPending() {
        return new ArrayList<Map<String, String>>(pending);
    }

    public synchronized List<Map<String, String>> getDispatched() {
        return new ArrayList<Map<String, String>>(dispatched);
    }
}
