/*
 * Holds the data for uploading a crash or ANR report: either a single file path or a list of
 * UploadFile entries. The version key, file name and device id are set afterwards through setters.
 * As a Parcelable it can pass between Android components, so writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.tordaza.networkmodels.upload;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class UploadCrashOrAnrRequest implements Parcelable {

    private String filePath;
    private String versionKey;
    private String fileName;
    private List<UploadFile> files;
    private String deviceId;

    public static final Parcelable.Creator<UploadCrashOrAnrRequest> CREATOR = new UploadCrashOrAnrRequestCreator();

    /**
     * Leaves files null; only the Parcel constructor guarantees a non-null list.
     */
    public UploadCrashOrAnrRequest(String aFilePath) {
        filePath = aFilePath;
    }


    /**
     * Keeps the caller's list reference as is and leaves filePath null.
     */
    public UploadCrashOrAnrRequest(List<UploadFile> files) {
        this.files = files;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }


    public UploadCrashOrAnrRequest(Parcel in) {
        filePath = in.readString();
        versionKey = in.readString();
        fileName = in.readString();
        // The list is allocated here because readList adds to an existing list. Reading deviceId
        // before readList matches the write order: filePath, versionKey, fileName, deviceId,
        // files.
        files = new ArrayList<>();
        deviceId = in.readString();
        in.readList(files, UploadFile.class.getClassLoader());
    }

    public String getVersionKey() {
        return versionKey;
    }

    public void setVersionKey(String versionKey) {
        this.versionKey = versionKey;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeString(versionKey);
        dest.writeString(fileName);
        dest.writeString(deviceId);
        dest.writeList(files);
    }

    public List<UploadFile> getFiles() {
        return files;
    }
}
