/*
 * Parcelable creator that rebuilds UploadCrashOrAnrRequest through its Parcel constructor and
 * allocates arrays of that type; it is declared with the raw Creator type.
 */
package com.tordaza.networkmodels.upload;

import android.os.Parcel;
import android.os.Parcelable;

public final class UploadCrashOrAnrRequestCreator implements Parcelable.Creator {

    @Override
    public Object[] newArray(int size) {
        return new UploadCrashOrAnrRequest[size];
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return new UploadCrashOrAnrRequest(source);
    }
}
