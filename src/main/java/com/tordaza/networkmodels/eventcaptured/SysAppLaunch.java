/*
 * Carries an app launch's type and latency, serialized by Gson as "type" and "latency" and
 * parcelled as a string followed by a long. The Parcel constructor reads in the same order that
 * writeToParcel writes.
 */
package com.tordaza.networkmodels.eventcaptured;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public final class SysAppLaunch implements Parcelable
{
    @SerializedName("latency")
    private long latency;
    @SerializedName("type")
    private String type;
    public static final Creator<SysAppLaunch> CREATOR;
    public int describeContents() {
        return 0;
    }

    public SysAppLaunch(final String type, final long latency) {
        this.type = type;
        this.latency = latency;
    }

    public SysAppLaunch(final Parcel parcel) {
        this.type = parcel.readString();
        this.latency = parcel.readLong();
    }

    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(this.type);
        parcel.writeLong(this.latency);
    }

    static {
        // Assigned once when the class loads, so it is available before any instance is
        // unparcelled.
        CREATOR = new SysAppLaunchCreator();
    }
}
