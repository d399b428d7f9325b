package j1;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics service's entry point (obfuscated name kept as called). It sends
 * nothing anywhere: trackers keep the hits they are sent, and f() moves them to the dispatched list.
 */
public class d_2 {
    private static d_2 instance;
    private int dispatchPeriod;
    private final List<Map<String, String>> pending = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> dispatched = new ArrayList<Map<String, String>>();

    /** The instance for a context. */
    public static synchronized d_2 h(Context context) {
        if (instance == null)
            instance = new d_2();
        return instance;
    }

    /** Sets the local dispatch period in seconds. */
    public void l(int seconds) {
        dispatchPeriod = seconds;
    }

    /** A tracker for a property id. */
    public k_2 j(String trackingId) {
        return new k_2(this, trackingId);
    }

    /** Dispatches the hits kept so far. */
    public synchronized void f() {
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
