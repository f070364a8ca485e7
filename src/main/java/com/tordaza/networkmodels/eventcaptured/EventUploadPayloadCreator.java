package com.tordaza.networkmodels.eventcaptured;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds an EventUploadPayload through its Parcel constructor. newArray only allocates the
 * array.
 */
public final class EventUploadPayloadCreator implements Parcelable.Creator<EventUploadPayload> {
    public final EventUploadPayload[] newArray(int size) {
        return new EventUploadPayload[size];
    }

    public final EventUploadPayload createFromParcel(Parcel in) {
        return new EventUploadPayload(in);
    }
}
