/*
 * Describes an upload of recorded files. make fills the duration string, screen description and
 * device id from the Context; isDataValid reports whether a listed file is an existing .zip;
 * setters record the zip name, s3Url and skey. Only versionKey, skey and files are parceled, so
 * every other field is null after crossing a Parcel.
 */
package com.tordaza.networkmodels.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.tordaza.utilities.Constants;
import com.tordaza.utilities.SettingsUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class UploadRequest implements Parcelable {
    private static final String TAG = "UploadRequest";

    private String skey;
    private String versionKey;
    private String deviceId;
    private String zipName;
    private String s3Url;
    private String timeInMillisString;
    private String screenDescription;
    private List<UploadFile> files;

    public static final Parcelable.Creator<UploadRequest> CREATOR = new UploadRequestCreator();

    public UploadRequest(List<UploadFile> files) {
        this.files = files;
    }

    /**
     * Reads versionKey, skey, then the list, the same order writeToParcel writes them. The list is
     * allocated first because readList adds to an existing list.
     */
    public UploadRequest(Parcel in) {
        versionKey = in.readString();
        skey = in.readString();
        files = new ArrayList<>();
        in.readList(files, UploadFile.class.getClassLoader());
    }

    /**
     * Returns false when files is null or empty. Entries whose path is null are skipped, and a
     * path counts only if it is an existing regular file ending in ".zip"; one such entry is enough.
     */
    private boolean checkZip() {
        boolean isZipExist = false;
        if (files != null) {
            // Example: for paths [null, "/x/a.txt", "/x/b.zip"] with both files present, the null
            // is skipped, a.txt leaves the flag false, and b.zip sets it true and ends the loop.
            for (UploadFile uploadFile : files) {
                String filePath = uploadFile.getFilePath();
                if (filePath != null) {
                    File file = new File(filePath);
                    if (file.exists() && file.isFile()) {
                        String name = file.getName();
                        if (name.endsWith(".zip")) {
                            isZipExist = true;
                            break;
                        } else {
                            isZipExist = false;
                        }
                    } else {
                        isZipExist = false;
                    }
                }
            }
        }
        return isZipExist;
    }

    /**
     * Draws 130 random bits and writes them in base 32, giving at most 26 characters (130 / 5);
     * leading zero bits make it shorter.
     */
    private String getUniqueZipName() {
        SecureRandom random = new SecureRandom();
        return new BigInteger(130, random).toString(32);
    }

    public String getTimeInMillisString() {
        return timeInMillisString;
    }

    public String getScreenDescription() {
        return screenDescription;
    }

    public String getVersionKey() {
        return versionKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(versionKey);
        dest.writeString(skey);
        dest.writeList(files);
    }

    public void setVersionKey(String versionKey) {
        this.versionKey = versionKey;
    }

    /**
     * @return If true, this shows that the zip file is available and can be used for uploading.
     */
    public boolean isDataValid() {
        return checkZip();
    }

    /**
     * Reads "durationInSeconds" from the private "RecordSettings" preferences and stores that
     * string unchanged, with "0" when the key is absent. Until this runs, the time, screen
     * description and device id getters return null.
     */
    public void make(Context context) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences("RecordSettings", Context.MODE_PRIVATE);
        timeInMillisString = preferences.getString("durationInSeconds", "0");
        screenDescription = Constants.DEFAULT_SCREEN_DESCRIPTION;
        deviceId = SettingsUtils.getDeviceId(context);
    }

    /**
     * Counts list entries even when their files are missing; returns 0 when files is null.
     */
    public int requestFileSize() {
        if (files != null) {
            return files.size();
        } else {
            return 0;
        }
    }

    public List<UploadFile> getFiles() {
        return files;
    }

    public String getZipName() {
        return zipName;
    }

    public void setZipName(String zipName) {
        this.zipName = zipName;
    }

    public String getS3Url() {
        return s3Url;
    }

    public void setS3Url(String s3Url) {
        this.s3Url = s3Url;
    }

    public void setSkey(String skey) {
        this.skey = skey;
    }

    public String getSkey() {
        return skey;
    }
}
