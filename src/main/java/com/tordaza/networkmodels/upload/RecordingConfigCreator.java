/*
 * Builds upload RecordingConfig objects and typed arrays for Parcelable unparceling; because the
 * Creator is used raw, both methods return Object.
 */
package com.tordaza.networkmodels.upload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds the upload RecordingConfig through its Parcel constructor.
 */
public final class RecordingConfigCreator implements Parcelable.Creator {

    @Override
    public Object[] newArray(int size) {
        return new RecordingConfig[size];
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return new RecordingConfig(source);
    }
}
