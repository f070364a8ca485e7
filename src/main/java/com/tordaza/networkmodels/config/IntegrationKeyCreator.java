package com.tordaza.networkmodels.config;

import android.os.Parcel;
import android.os.Parcelable.Creator;

/**
 * Rebuilds IntegrationKey from a parcel; ProjectConfig reads its typed list through it.
 */
public final class IntegrationKeyCreator implements Creator<IntegrationKey> {
    @Override
    public IntegrationKey createFromParcel(Parcel in) {
        return new IntegrationKey(in);
    }

    @Override
    public IntegrationKey[] newArray(int size) {
        return new IntegrationKey[size];
    }
}
