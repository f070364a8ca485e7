/*
 * Parcelable creator that rebuilds UploadRequest through its Parcel constructor, so only
 * versionKey, skey and files survive, and allocates UploadRequest arrays.
 */
package com.tordaza.networkmodels.upload;

import android.os.Parcel;
import android.os.Parcelable;

public final class UploadRequestCreator implements Parcelable.Creator {

    @Override
    public Object[] newArray(int size) {
        return new UploadRequest[size];
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return new UploadRequest(source);
    }
}
