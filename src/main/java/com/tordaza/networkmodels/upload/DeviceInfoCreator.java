/*
 * Builds DeviceInfo objects and arrays for Parcelable unparceling; because the Creator interface
 * is used raw, callers get Object and must cast.
 */
package com.tordaza.networkmodels.upload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds DeviceInfo objects read from a Parcel.
 */
public final class DeviceInfoCreator implements Parcelable.Creator {

    @Override
    public Object[] newArray(int size) {
        return new DeviceInfo[size];
    }

    @Override
    public Object createFromParcel(Parcel source) {
        // Delegates all field reading to the DeviceInfo Parcel constructor.
        return new DeviceInfo(source);
    }
}
