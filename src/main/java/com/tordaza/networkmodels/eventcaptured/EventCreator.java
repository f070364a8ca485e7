package com.tordaza.networkmodels.eventcaptured;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds an Event through its Parcel constructor. newArray only allocates the array.
 */
public final class EventCreator implements Parcelable.Creator<Event> {
    public final Event[] newArray(int i) {
        return new Event[i];
    }

    public final Event createFromParcel(Parcel in) {
        return new Event(in);
    }
}
