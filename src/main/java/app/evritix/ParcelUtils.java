package app.evritix;

import android.os.Parcel;

/**
 * A boolean travels as one int: 1 for true, 0 for false. Any nonzero int reads as true.
 */
public final class ParcelUtils {
  private ParcelUtils () {
  }

  public static void writeBoolean (Parcel parcel, boolean value) {
    parcel.writeInt(value ? 1 : 0);
  }

  public static boolean readBoolean (Parcel parcel) {
    return parcel.readInt() != 0;
  }
}
