/*
 * Each zzb() call builds a new eo2 from three inputs: the object from the first provider (read as
 * an lh2), the ScheduledExecutorService from the second provider, and an Integer setting read
 * through zzbe.zzc() for qv.ac.
 */
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.internal.client.zzbe;

import java.util.concurrent.ScheduledExecutorService;

public final class l11 implements fi4 {
    private final wi4 firstProvider;
    private final wi4 secondProvider;

    public l11(wi4 firstProvider, wi4 secondProvider) {
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
    }

    @Override
    public final Object zzb() {
        ih2 delegate = ((lh2) this.firstProvider).zzb();
        ScheduledExecutorService scheduledExecutorService = (ScheduledExecutorService) this.secondProvider.zzb();
        // The setting is read again on every zzb() call rather than cached, and its Integer value
        // is widened to long for the eo2 constructor.
        long configuredValue = ((Integer) zzbe.zzc().a(qv.ac)).intValue();
        return new eo2(delegate, configuredValue, scheduledExecutorService);
    }
}
