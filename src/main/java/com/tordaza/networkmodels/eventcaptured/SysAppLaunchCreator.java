/*
 * Rebuilds a SysAppLaunch through its Parcel constructor when Android unparcels one, and newArray
 * only allocates a typed array of the requested size.
 */
package com.tordaza.networkmodels.eventcaptured;

import android.os.Parcel;
import android.os.Parcelable;

public final class SysAppLaunchCreator implements Parcelable.Creator<SysAppLaunch>
{
    public SysAppLaunch[] newArray(final int size) {
        return new SysAppLaunch[size];
    }

    public SysAppLaunch createFromParcel(final Parcel in) {
        return new SysAppLaunch(in);
    }
}
