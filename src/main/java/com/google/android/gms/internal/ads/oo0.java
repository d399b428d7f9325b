/*
 * Cancels the held JsResult when the dialog it is registered on is cancelled, which reports the
 * JavaScript dialog to the WebView as dismissed.
 */
package com.google.android.gms.internal.ads;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class oo0 implements DialogInterface.OnCancelListener {
    final JsResult e;

    oo0(JsResult jsResult) {
        this.e = jsResult;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.e.cancel();
    }
}
