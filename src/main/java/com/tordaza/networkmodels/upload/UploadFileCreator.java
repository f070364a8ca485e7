/*
 * Parcelable creator that rebuilds UploadFile through its Parcel constructor and allocates
 * UploadFile arrays; it is declared with the raw Creator type.
 */
package com.tordaza.networkmodels.upload;

import android.os.Parcel;
import android.os.Parcelable;

public final class UploadFileCreator implements Parcelable.Creator {

    @Override
    public Object[] newArray(int size) {
        return new UploadFile[size];
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return new UploadFile(source);
    }
}
