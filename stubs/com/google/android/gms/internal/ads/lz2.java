// Ad-SDK stand-in: a request whose flags ll1 exposes.
package com.google.android.gms.internal.ads;

public class lz2 {
    public k03 V;
    public boolean T;
    public boolean K;
    public boolean J;
}
