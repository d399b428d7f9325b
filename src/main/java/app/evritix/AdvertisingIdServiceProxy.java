/*
 * Sends each AdvertisingIdService call as a binder transaction through BinderProxyBase, using a
 * fixed transaction code per method and the descriptor given to the base constructor, then reads
 * the result from the reply.
 */
package app.evritix;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends BinderProxyBase implements AdvertisingIdService {
  AdvertisingIdServiceProxy (IBinder binder) {
    super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
  }

  @Override
  public final boolean setAdTrackingOptOut (boolean trackingEnabled) throws RemoteException {
    Parcel request = createRequestParcel();
    ParcelUtils.writeBoolean(request, trackingEnabled);
    Parcel reply = transact(2, request);
    boolean result = ParcelUtils.readBoolean(reply);
    // transact has already recycled the request and hands ownership of the reply to this method,
    // so the reply is recycled once the result has been read.
    reply.recycle();
    return result;
  }

  @Override
  public final String getId() throws RemoteException {
    Parcel reply = transact(1, createRequestParcel());
    String id = reply.readString();
    reply.recycle();
    return id;
  }

  @Override
  public final boolean isLimitAdTrackingEnabled () throws RemoteException {
    Parcel reply = transact(6, createRequestParcel());
    boolean trackingLimited = ParcelUtils.readBoolean(reply);
    reply.recycle();
    return trackingLimited;
  }
}
