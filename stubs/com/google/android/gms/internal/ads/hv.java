// Ad-SDK stand-in: a configuration flag with a default value.
package com.google.android.gms.internal.ads;

public final class hv {
    public final Object defaultValue;

    public hv(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
