// Ad-SDK stand-in: the flag registry; a flag reads as its set value, else its default.
package com.google.android.gms.ads.internal.client;

import com.google.android.gms.internal.ads.hv;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class zzbe {
    private static final zzbe INSTANCE = new zzbe();

    private final Map<hv, Object> values = new ConcurrentHashMap<>();

    private zzbe() {}

    public static zzbe zzc() {
        return INSTANCE;
    }

    public Object a(hv flag) {
        Object value = values.get(flag);
        return value != null ? value : flag.defaultValue;
    }

    /** Sets a flag's value; null restores its default. */
    public void set(hv flag, Object value) {
        if (value == null)
            values.remove(flag);
        else
            values.put(flag, value);
    }
}
