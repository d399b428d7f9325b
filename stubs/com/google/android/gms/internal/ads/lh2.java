// Ad-SDK stand-in: a provider whose value is an ih2.
package com.google.android.gms.internal.ads;

public interface lh2 extends wi4 {
    @Override
    ih2 zzb();
}
