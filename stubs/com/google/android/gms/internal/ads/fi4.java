// Ad-SDK stand-in: a factory of a value.
package com.google.android.gms.internal.ads;

public interface fi4 {
    Object zzb();
}
