// Ad-SDK stand-in: the value l11 builds, keeping its constructor arguments.
package com.google.android.gms.internal.ads;

import java.util.concurrent.ScheduledExecutorService;

public class eo2 {
    public final ih2 delegate;
    public final long configuredValue;
    public final ScheduledExecutorService executor;

    public eo2(ih2 delegate, long configuredValue, ScheduledExecutorService executor) {
        this.delegate = delegate;
        this.configuredValue = configuredValue;
        this.executor = executor;
    }
}
