package com.tordaza.networkmodels.eventcaptured;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a CapturedEvent through its Parcel constructor. newArray only allocates the array.
 */
public final class EventCreator implements Parcelable.Creator<CapturedEvent> {
    public final CapturedEvent[] newArray(int size) {
        return new CapturedEvent[size];
    }

    public final CapturedEvent createFromParcel(Parcel in) {
        return new CapturedEvent(in);
    }
}
