/*
 * Rebuilds a RevUserData through its Parcel constructor when Android unparcels one, and newArray
 * only allocates a typed array of the requested size.
 */
package com.tordaza.networkmodels.eventcaptured;

import android.os.Parcel;
import android.os.Parcelable;

public final class RevUserDataCreator implements Parcelable.Creator<RevUserData>
{
    public RevUserData[] newArray(final int size) {
        return new RevUserData[size];
    }
    public RevUserData createFromParcel(final Parcel in) {
        return new RevUserData(in);
    }
}
