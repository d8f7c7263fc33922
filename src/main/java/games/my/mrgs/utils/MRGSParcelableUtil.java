/*
 * Rebuilds an object from the bytes of a marshalled Parcel using the given creator.
 */
package games.my.mrgs.utils;

import android.os.Parcel;
import android.os.Parcelable;

public final class MRGSParcelableUtil {

    private MRGSParcelableUtil() {
    }

    /**
     * Rebuilds an object from the bytes of a marshalled Parcel.
     */
    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            // A null array throws NullPointerException when its length is read.
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so it is reset to 0
            // before reading.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // In finally, so the Parcel goes back to the pool even when the creator throws.
            parcel.recycle();
        }
    }
}
