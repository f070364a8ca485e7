/*
 * Carries the observability section of a project config: an enabled flag, the Android recording
 * settings, identifiers and a server public key. Gson fills it from JSON. The Parcel constructor
 * and writeToParcel move it between components in one fixed order that both must keep. The nested
 * RecordingConfig is written through its own writeToParcel and read back using its class loader.
 */
package com.tordaza.networkmodels.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.Parcelable.Creator;

import com.google.gson.annotations.SerializedName;

public final class ObservabilityConfig implements Parcelable {
    public static final Creator<ObservabilityConfig> CREATOR = new ObservabilityConfigCreator();
    @SerializedName("enabled")
    private boolean enabled;
    @SerializedName("android")
    private RecordingConfig androidConfig;
    @SerializedName("integration_key")
    private String integrationKey;
    @SerializedName("app_id")
    private String appId;
    @SerializedName("server_public_key")
    private String serverPublicKey;

    public ObservabilityConfig(Parcel in) {
        enabled = in.readByte() != 0;
        appId = in.readString();
        integrationKey = in.readString();
        // RecordingConfig's class loader lets readParcelable resolve that class; a null
        // androidConfig written by writeParcelable comes back as null.
        androidConfig = in.readParcelable(RecordingConfig.class.getClassLoader());
        serverPublicKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(appId);
        dest.writeString(integrationKey);
        dest.writeParcelable(androidConfig, flags);
        dest.writeString(serverPublicKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public RecordingConfig getAndroidConfig() {
        return androidConfig;
    }

    public String getServerPublicKey() {
        return serverPublicKey;
    }
}
