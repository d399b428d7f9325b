/*
 * Binder interface for an advertising-ID service; each of its three calls throws RemoteException
 * if the remote side fails.
 */
package app.evritix;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
  String getId () throws RemoteException;

  boolean isLimitAdTrackingEnabled () throws RemoteException;

  boolean setAdTrackingOptOut (boolean trackingEnabled) throws RemoteException;
}
