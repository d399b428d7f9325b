// Ad-SDK stand-in: the flag constants (only ac, an integer flag).
package com.google.android.gms.internal.ads;

public final class qv {
    public static final hv ac = new hv(0);

    private qv() {}
}
