// Ad-SDK stand-in: a provider of a value.
package com.google.android.gms.internal.ads;

public interface wi4 {
    Object zzb();
}
