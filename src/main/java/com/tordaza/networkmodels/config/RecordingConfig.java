/*
 * Holds the Android recording settings from the observability config: recording and frame-capture
 * switches, video quality, timing values, masking and event flags, on-demand limits, and ingestion
 * details. Gson fills the fields by their serialized names, and each field is read back through a
 * getter. Through a Parcel, booleans travel as single bytes and numbers as ints.
 * legacyAnalyticsEnabled is the only boxed field, and both its getter and writeToParcel treat null
 * as false.
 */
package com.tordaza.networkmodels.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.Parcelable.Creator;

import com.google.gson.annotations.SerializedName;

public final class RecordingConfig implements Parcelable {
    public static final Creator<RecordingConfig> CREATOR = new RecordingConfigCreator();
    @SerializedName("recording_enabled")
    private boolean recordingEnabled;
    @SerializedName("video_quality")
    private String videoQuality;
    @SerializedName("frame_capture")
    private boolean frameCapture;
    @SerializedName("screenshot_time_interval")
    private int screenshotTimeInterval;
    @SerializedName("user_inactivity_pause")
    private int userInactivityPause;
    @SerializedName("auto_masking")
    private boolean autoMasking;
    @SerializedName("auto_read_event")
    private boolean autoReadEvent;
    @SerializedName("min_visit_duration")
    private int minVisitDuration;
    /**
     * Being boxed, this is null when the JSON omits it; after a Parcel round trip it is always
     * true or false.
     */
    @SerializedName("legacy_analytics_enabled")
    private Boolean legacyAnalyticsEnabled;
    @SerializedName("datadog_id")
    private String datadogId;
    @SerializedName("ingestion_base_url")
    private String ingestionBaseUrl;
    @SerializedName("on_demand")
    private boolean onDemand;
    @SerializedName("max_on_demand_visits")
    private int maxOnDemandVisits;
    @SerializedName("expiry_time_on_demand")
    private int expiryTimeOnDemand;
    @SerializedName("max_on_demand_storage")
    private int maxOnDemandStorage;
    @SerializedName("send_local_sessions")
    private boolean sendLocalSessions;

    /**
     * Must read fields in exactly the order writeToParcel writes them, or every later value
     * shifts.
     */
    public RecordingConfig(Parcel in) {
        recordingEnabled = in.readByte() != 0;
        videoQuality = in.readString();
        frameCapture = in.readByte() != 0;
        screenshotTimeInterval = in.readInt();
        userInactivityPause = in.readInt();
        autoMasking = in.readByte() != 0;
        autoReadEvent = in.readByte() != 0;
        minVisitDuration = in.readInt();
        // In both methods the on-demand group comes straight after minVisitDuration, though those
        // fields are declared later. legacyAnalyticsEnabled, datadogId and ingestionBaseUrl close
        // the sequence.
        onDemand = in.readByte() != 0;
        maxOnDemandVisits = in.readInt();
        expiryTimeOnDemand = in.readInt();
        maxOnDemandStorage = in.readInt();
        sendLocalSessions = in.readByte() != 0;
        // A null value was written as 0, so it reads back here as false rather than null.
        legacyAnalyticsEnabled = in.readByte() != 0;
        datadogId = in.readString();
        ingestionBaseUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (recordingEnabled ? 1 : 0));
        dest.writeString(videoQuality);
        dest.writeByte((byte) (frameCapture ? 1 : 0));
        dest.writeInt(screenshotTimeInterval);
        dest.writeInt(userInactivityPause);
        dest.writeByte((byte) (autoMasking ? 1 : 0));
        dest.writeByte((byte) (autoReadEvent ? 1 : 0));
        dest.writeInt(minVisitDuration);
        dest.writeByte((byte) (onDemand ? 1 : 0));
        dest.writeInt(maxOnDemandVisits);
        dest.writeInt(expiryTimeOnDemand);
        dest.writeInt(maxOnDemandStorage);
        dest.writeByte((byte) (sendLocalSessions ? 1 : 0));
        // The null check avoids unboxing a null Boolean, which would throw NullPointerException;
        // null is written as 0.
        dest.writeByte((byte) ((legacyAnalyticsEnabled != null && legacyAnalyticsEnabled) ? 1 : 0));
        dest.writeString(datadogId);
        dest.writeString(ingestionBaseUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public String getVideoQuality() {
        return videoQuality;
    }

    public boolean isFrameCapture() {
        return frameCapture;
    }

    public int getScreenshotTimeInterval() {
        return screenshotTimeInterval;
    }

    public int getUserInactivityPause() {
        return userInactivityPause;
    }

    public boolean isAutoMasking() {
        return autoMasking;
    }

    public boolean isAutoReadEvent() {
        return autoReadEvent;
    }

    public int getMinVisitDuration() {
        return minVisitDuration;
    }

    public boolean isOnDemand() {
        return onDemand;
    }

    public int getMaxOnDemandVisits() {
        return maxOnDemandVisits;
    }

    public int getExpiryTimeOnDemand() {
        return expiryTimeOnDemand;
    }

    public int getMaxOnDemandStorage() {
        return maxOnDemandStorage;
    }

    public boolean isSendLocalSessions() {
        return sendLocalSessions;
    }

    public String getIngestionBaseUrl() {
        return ingestionBaseUrl;
    }

    public String getDatadogId() {
        return datadogId;
    }

    public boolean isLegacyAnalyticsEnabled() {
        // Boolean.TRUE.equals returns false for both null and false, so callers never hit an
        // unboxing failure.
        return Boolean.TRUE.equals(legacyAnalyticsEnabled);
    }

}
