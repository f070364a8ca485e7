/*
 * Holds one integration key entry parsed by Gson and lets it travel as a Parcelable. The
 * constructor and writeToParcel must keep the same field order: platform list, revoked flag as one
 * byte, key, then name.
 */
package com.tordaza.networkmodels.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.Parcelable.Creator;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class IntegrationKey implements Parcelable {
    public static final Creator<IntegrationKey> CREATOR = new IntegrationKeyCreator();
    @SerializedName("key")
    private String key;
    @SerializedName("name")
    private String name;
    @SerializedName("enabled_platforms")
    private List<String> enabledPlatforms;
    @SerializedName("is_revoked")
    private boolean revoked;

    public IntegrationKey(Parcel in) {
        enabledPlatforms = in.createStringArrayList();
        // Any nonzero byte reads as revoked, while writeToParcel only ever writes 0 or 1.
        revoked = in.readByte() != 0;
        key = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(enabledPlatforms);
        dest.writeByte((byte) (revoked ? 1 : 0));
        dest.writeString(key);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
