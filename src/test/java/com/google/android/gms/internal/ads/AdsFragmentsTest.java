/*
 * Three Robolectric tests, each building one class from inputs made in the test and checking what
 * it exposes afterwards. Only the first changes shared state: it sets a value in the zzbe.zzc()
 * store and clears it again in finally.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.JsResult;
import com.google.android.gms.ads.internal.client.zzbe;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsFragmentsTest {
    @Test
    public void l11BuildsAnEo2FromFlagAndExecutor() {
        ih2 delegate = new ih2();
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // The value is placed in the shared store before zzb() runs. Resetting it to null in
        // finally keeps 250 from leaking into later tests.
        zzbe.zzc().set(qv.ac, 250);
        try {
            // Both constructor arguments are lambdas returning the test's own objects, so
            // assertSame can check that built holds exactly those instances.
            eo2 built = (eo2) new l11((lh2) () -> delegate, () -> executor).zzb();
            assertSame(delegate, built.delegate);
            assertEquals(250L, built.configuredValue);
            assertSame(executor, built.executor);
        } finally {
            zzbe.zzc().set(qv.ac, null);
            executor.shutdown();
        }
    }

    @Test
    public void ll1ReportsTheRequestFlags() {
        lz2 request = new lz2();
        request.V = new k03();
        request.T = true;
        request.J = true;
        ll1 flags = new ll1(request);
        assertSame(request.V, flags.a());
        assertTrue(flags.d());
        assertFalse(flags.e());
        assertTrue(flags.f());
    }

    @Test
    public void oo0CancelsTheJsResult() {
        // Robolectric's JsResult shadow records cancel() instead of calling the receiver.
        JsResult result = new JsResult(r -> {});
        Dialog dialog = new Dialog(RuntimeEnvironment.getApplication());
        dialog.setOnCancelListener(new oo0(result));
        dialog.cancel();
        // Dialog delivers its cancel listener through a message on the main looper, so the looper
        // must be idled before the JsResult can show as cancelled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(result).wasCancelled());
    }
}
