/*
 * Rebuilds an RtlEvent through its Parcel constructor when Android unparcels one, and newArray
 * only allocates a typed array of the requested size.
 */
package com.tordaza.networkmodels.eventcaptured;

import android.os.Parcel;
import android.os.Parcelable;

public final class RtlCreator implements Parcelable.Creator<RtlEvent>
{
    public RtlEvent[] newArray(final int size) {
        return new RtlEvent[size];
    }
    public RtlEvent createFromParcel(final Parcel in) {
        return new RtlEvent(in);
    }
}
