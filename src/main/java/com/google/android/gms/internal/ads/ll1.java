/*
 * Wraps one lz2 and exposes its V, T, K and J fields through accessors, while b, c and g return
 * fixed defaults (empty string, null, false) that subclasses can override because neither the
 * class nor these methods are final.
 */
package com.google.android.gms.internal.ads;

import org.json.JSONObject;

public class ll1 {
    protected final lz2 a;

    public k03 a() {
        return this.a.V;
    }

    public String b() {
        return "";
    }


    public JSONObject c() {
        return null;
    }

    public boolean d() {
        return this.a.T;
    }

    public boolean e() {
        return this.a.K;
    }

    public boolean f() {
        return this.a.J;
    }

    public boolean g() {
        return false;
    }

    public ll1(lz2 request) {
        this.a = request;
    }
}
