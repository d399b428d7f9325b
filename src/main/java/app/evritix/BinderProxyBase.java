/*
 * Base for binder proxies that keeps the remote binder and the interface descriptor, builds
 * request parcels headed by that descriptor, and runs blocking transactions with them.
 */
package app.evritix;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderProxyBase implements IInterface {
  private final IBinder binder;
  private final String  descriptor;

  protected BinderProxyBase (IBinder binder, String interfaceName) {
    this.binder = binder;
    this.descriptor = interfaceName;
  }

  /**
   * The request is recycled in every case; on failure the reply is recycled before the exception
   * is rethrown, and on success the caller owns the reply and must recycle it.
   */
  protected final Parcel transact (int opcode, Parcel request) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      binder.transact(opcode, request, reply, 0);
      reply.readException();
    }
    catch (RuntimeException | RemoteException ex) {
      reply.recycle();
      throw ex;
    }
    finally {
      request.recycle();
    }
    return reply;
  }

  @Override
  public final IBinder asBinder() {
    return binder;
  }

  protected final Parcel createRequestParcel () {
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(descriptor);
    return parcel;
  }
}
