/*
 * Recreates ObservabilityConfig objects from a Parcel and allocates typed arrays of them for the
 * Parcelable framework.
 */
package com.tordaza.networkmodels.config;

import android.os.Parcel;
import android.os.Parcelable.Creator;

public final class ObservabilityConfigCreator implements Creator<ObservabilityConfig> {
    @Override
    public ObservabilityConfig createFromParcel(Parcel in) {
        return new ObservabilityConfig(in);
    }

    @Override
    public ObservabilityConfig[] newArray(int size) {
        return new ObservabilityConfig[size];
    }
}
