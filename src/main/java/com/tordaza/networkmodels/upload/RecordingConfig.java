/*
 * Carries the recording quality, record type and image format, so it can be sent as JSON through
 * Gson keys and passed between Android components as a Parcelable. The parcel holds the two enums
 * as ordinals followed by the format string, and the Parcel constructor reads them back in that
 * same order.
 */
package com.tordaza.networkmodels.upload;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.tordaza.models.recording.enums.RecordType;
import com.tordaza.models.recording.enums.RecordingQuality;

public final class RecordingConfig implements Parcelable {

    @SerializedName("recordingQuality")
    private RecordingQuality quality;

    @SerializedName("recordType")
    private RecordType recordType;

    @SerializedName("imageFormat")
    private String imageFormat;

    public RecordingConfig(RecordingQuality quality, RecordType recordType) {
        this.quality = quality;
        this.recordType = recordType;
        // Instances built in code always get "webp"; only parceled or deserialized instances can
        // hold another format.
        this.imageFormat = "webp";
    }

    public RecordingConfig(Parcel in) {
        quality = RecordingQuality.values()[in.readInt()];
        recordType = RecordType.values()[in.readInt()];
        imageFormat = in.readString();
    }

    public static final Creator<RecordingConfig> CREATOR = new RecordingConfigCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both enums must be non-null here, because ordinal() is called on them and a null throws
        // NullPointerException.
        dest.writeInt(quality.ordinal());
        dest.writeInt(recordType.ordinal());
        dest.writeString(imageFormat);
    }
}
