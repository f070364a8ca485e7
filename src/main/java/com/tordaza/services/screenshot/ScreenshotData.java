/*
 * Parcelable value that carries one captured frame together with its orientation and a masked
 * flag. writeToParcel writes the orientation, then the flag as a 0/1 int, then the bitmap, and the
 * Parcel constructor reads them back in that same order, so the two must change together.
 */
package com.tordaza.services.screenshot;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public final class ScreenshotData implements Parcelable {
    public ScreenshotData(int orientation, boolean masked, Bitmap bitmap) { this.orientation = orientation; this.masked = masked; this.bitmap = bitmap; }

    public ScreenshotData(Parcel parcel) {
        this.orientation = parcel.readInt();
        this.masked = parcel.readInt() != 0;
        // Passing Bitmap's class loader lets the Parcel locate Bitmap's creator.
        this.bitmap = parcel.readParcelable(Bitmap.class.getClassLoader());
    }


    /**
     * The Parcelable machinery finds this static field by the name CREATOR when it rebuilds
     * instances.
     */
    public static final Parcelable.Creator<ScreenshotData> CREATOR = new ScreenshotDataCreator();

    public final int orientation;
    public final boolean masked;
    public final Bitmap bitmap;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(orientation);
        parcel.writeInt(masked ? 1 : 0);
        parcel.writeParcelable(bitmap, flags);
    }

}
