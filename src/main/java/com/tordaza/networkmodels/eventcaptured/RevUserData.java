/*
 * Pairs an org id and a user id with an anonymity flag, so that a user's identity can be
 * serialized by Gson and passed between components as a Parcelable. Each value is read through a
 * getter. The Parcel constructor reads the fields in the same order that writeToParcel writes
 * them.
 */
package com.tordaza.networkmodels.eventcaptured;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.Parcelable.Creator;

import com.google.gson.annotations.SerializedName;

public class RevUserData implements Parcelable {
    public static final Creator<RevUserData> CREATOR = new RevUserDataCreator();
    @SerializedName("revOrgId")
    String revOrgId;

    @SerializedName("revUserId")
    String revUserId;

    @SerializedName("isAnonymous")
    boolean isAnonymous;
    public RevUserData(String revOrgId, String revUserId, boolean isAnonymous) {
        this.revOrgId = revOrgId;
        this.revUserId = revUserId;
        this.isAnonymous = isAnonymous;
    }

    public RevUserData(Parcel in) {
        revOrgId = in.readString();
        revUserId = in.readString();
        // Only a byte equal to 1 reads as anonymous; writeToParcel writes only 1 or 0, so the flag
        // survives the round trip.
        isAnonymous = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.revOrgId);
        dest.writeString(this.revUserId);
        dest.writeByte((byte) (this.isAnonymous ? 1 : 0));
    }

    public String getRevOrgId() {
        return revOrgId;
    }

    public String getRevUserId() {
        return revUserId;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }
}
