// Ad-SDK stand-in: the value of a request's V field.
package com.google.android.gms.internal.ads;

public class k03 {
}
