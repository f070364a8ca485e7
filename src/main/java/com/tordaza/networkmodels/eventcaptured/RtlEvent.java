package com.tordaza.networkmodels.eventcaptured;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A response-time event: stored by DatabaseHelper.insertResponseTimeEvent and uploaded in the
 * payload's "rtl" list.
 */
public final class RtlEvent implements Parcelable {
    public static final Parcelable.Creator<RtlEvent> CREATOR = new RtlCreator();
    @SerializedName("name")
    public String name;
    @SerializedName("start")
    public long startTime;
    @SerializedName("duration")
    public long durationMs;

    public RtlEvent(Parcel in) {
        name = in.readString();
        startTime = in.readLong();
        durationMs = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(startTime);
        dest.writeLong(durationMs);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
