package com.tordaza.networkmodels.config;

import android.os.Parcel;
import android.os.Parcelable.Creator;

/**
 * Rebuilds ProjectConfig from a parcel, and sizes arrays when Parcelable arrays are read.
 */
public final class ProjectConfigCreator implements Creator<ProjectConfig> {
    @Override
    public ProjectConfig createFromParcel(Parcel in) {
        return new ProjectConfig(in);
    }

    @Override
    public ProjectConfig[] newArray(int size) {
        return new ProjectConfig[size];
    }
}
