package com.tordaza.networkmodels.config;

import android.os.Parcel;
import android.os.Parcelable.Creator;

/**
 * Rebuilds the config RecordingConfig from a parcel, and sizes arrays when Parcelable arrays are read.
 */
public final class RecordingConfigCreator implements Creator<RecordingConfig> {
    @Override
    public RecordingConfig createFromParcel(Parcel in) {
        return new RecordingConfig(in);
    }

    @Override
    public RecordingConfig[] newArray(int size) {
        return new RecordingConfig[size];
    }
}
