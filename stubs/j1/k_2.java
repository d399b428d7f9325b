package j1;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics tracker (obfuscated name kept as called): it stamps each hit with its
 * property id and the current screen name and hands it to its d_2 to keep.
 */
public class k_2 {
    private final d_2 analytics;
    private final String trackingId;
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;
    private String screenName;

    k_2(d_2 analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    /** Switches exception reporting. */
    public void c(boolean enabled) {
        exceptionReporting = enabled;
    }

    /** Switches advertising id collection. */
    public void b(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    /** Sets the screen name sent with later hits. */
    public void h(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit built by e_2 or h_2. */
    public void d(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(hit);
        sent.put("tid", trackingId);
        if (screenName != null)
            sent.put("cd", screenName);
        analytics.keep(sent);
    }
}
