// Ad-SDK stand-in: the delegate an eo2 wraps.
package com.google.android.gms.internal.ads;

public class ih2 {
}
