/*
 * Pairs a file path with its recording type and is parceled alone or inside the lists of
 * UploadRequest and UploadCrashOrAnrRequest. The path is written as a string and the type as a
 * Serializable, and both are read back in that order.
 */
package com.tordaza.networkmodels.upload;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordaza.models.recording.enums.RecodingType;

public class UploadFile implements Parcelable {

    private String filePath;
    private RecodingType recodingType;

    public static final Parcelable.Creator<UploadFile> CREATOR = new UploadFileCreator();

    public UploadFile(String aFilePath, RecodingType aRecodingType) {
        filePath = aFilePath;
        recodingType = aRecodingType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public RecodingType getRecodingType() {
        return recodingType;
    }

    public void setRecodingType(RecodingType recodingType) {
        this.recodingType = recodingType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        // writeSerializable accepts null, so a null recording type comes back as null from
        // readSerializable.
        dest.writeSerializable(recodingType);

    }

    public UploadFile(Parcel in) {
        filePath = in.readString();
        recodingType = (RecodingType) in.readSerializable();

    }
}
