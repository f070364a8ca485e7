package com.tordaza.networkmodels.eventcaptured;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.tordaza.models.recording.enums.EventSource;
import com.tordaza.models.recording.enums.EventType;

/**
 * One recorded event of a session, stored as JSON in the EVENT table and uploaded in the
 * payload's eventList. The Parcel constructor and writeToParcel use the same field order.
 */
public final class CapturedEvent implements Parcelable {
    public static final Parcelable.Creator<CapturedEvent> CREATOR = new EventCreator();
    @SerializedName("type")
    public EventType eventType;
    @SerializedName("source")
    public EventSource eventSource;
    @SerializedName("ts")
    public long timestamp;
    @SerializedName("screen")
    public String screenName;
    @SerializedName("label")
    public String label;
    @SerializedName("x")
    public float x;
    @SerializedName("y")
    public float y;
    @SerializedName("endX")
    public float endX;
    @SerializedName("endY")
    public float endY;

    public CapturedEvent(EventType eventType, EventSource eventSource, long timestamp, String screenName) {
        this.eventType = eventType;
        this.eventSource = eventSource;
        this.timestamp = timestamp;
        this.screenName = screenName;
    }

    public CapturedEvent(Parcel in) {
        int type = in.readInt();
        eventType = type < 0 ? null : EventType.values()[type];
        int source = in.readInt();
        eventSource = source < 0 ? null : EventSource.values()[source];
        timestamp = in.readLong();
        screenName = in.readString();
        label = in.readString();
        x = in.readFloat();
        y = in.readFloat();
        endX = in.readFloat();
        endY = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(eventType == null ? -1 : eventType.ordinal());
        dest.writeInt(eventSource == null ? -1 : eventSource.ordinal());
        dest.writeLong(timestamp);
        dest.writeString(screenName);
        dest.writeString(label);
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(endX);
        dest.writeFloat(endY);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
