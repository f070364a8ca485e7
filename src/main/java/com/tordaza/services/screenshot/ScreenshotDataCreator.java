/*
 * Raw-typed creator behind ScreenshotData.CREATOR; it rebuilds a ScreenshotData through its Parcel
 * constructor and allocates arrays of that type.
 */
package com.tordaza.services.screenshot;

import android.os.Parcel;
import android.os.Parcelable;

public final class ScreenshotDataCreator implements Parcelable.Creator {
    @Override 
    public final Object createFromParcel(Parcel parcel) { return new ScreenshotData(parcel); }
    @Override 
    public final Object[] newArray(int size) { return new ScreenshotData[size]; }
}
