/*
 * Runs AdvertisingIdServiceProxy against FakeService, a local Binder standing in for the remote
 * service, with Robolectric supplying working Parcel and Binder classes. Each proxy call becomes a
 * transact that FakeService answers by code, so the test proves that the proxy writes the
 * interface token and its arguments and reads replies in the order the service writes them.
 */
package app.evritix;

import static org.junit.Assert.*;

import android.os.Binder;
import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdServiceProxyTest {
  private static final String TOKEN = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

  /** Answers codes 1, 2 and 6; code 2 with false writes an exception instead. */
  static final class FakeService extends Binder {
    @Override
    protected boolean onTransact (int code, Parcel data, Parcel reply, int flags) {
      // enforceInterface fails the call unless the proxy wrote TOKEN first in data.
      data.enforceInterface(TOKEN);
      if (code == 1) {
        reply.writeNoException();
        reply.writeString("38400000-8cf0-11bd-b23e-10b96e40000d");
      } else if (code == 6) {
        reply.writeNoException();
        ParcelUtils.writeBoolean(reply, true);
      } else if (code == 2) {
        // The proxy's boolean argument, read with ParcelUtils in the same form it was written.
        if (ParcelUtils.readBoolean(data)) {
          reply.writeNoException();
          ParcelUtils.writeBoolean(reply, true);
        } else {
          // On the proxy side readException turns this back into an IllegalStateException with the
          // same message, which is what the test catches.
          reply.writeException(new IllegalStateException("opt-out refused"));
        }
      } else {
        return false;
      }
      return true;
    }
  }

  @Test
  public void callsRoundTripThroughTheBinder () throws Exception {
    AdvertisingIdServiceProxy proxy = new AdvertisingIdServiceProxy(new FakeService());
    assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", proxy.getId());
    assertTrue(proxy.isLimitAdTrackingEnabled());
    assertTrue(proxy.setAdTrackingOptOut(true));
    try {
      proxy.setAdTrackingOptOut(false);
      fail("expected the remote exception");
    } catch (IllegalStateException e) {
      assertEquals("opt-out refused", e.getMessage());
    }
  }
}
