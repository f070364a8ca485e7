/*
 * Describes the device and app that a session was recorded on, and carries that description both
 * as JSON, through the Gson key names, and across processes as a Parcel. collectDeviceInfo fills
 * every field from Build, the display metrics, the package manager, the default locale and time
 * zone, and SdkHelper.networkType. writeToParcel and the Parcel constructor must keep the same
 * field order and types, because a Parcel stores no field names.
 */
package com.tordaza.networkmodels.upload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import com.google.gson.annotations.SerializedName;
import com.tordaza.utilities.SdkHelper;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device and app a session was recorded on, sent in the upload payload as "userDevice".
 */
public class DeviceInfo implements Parcelable {

    /**
     * The SerializedName values are the JSON keys of the payload, so renaming a field leaves the
     * JSON unchanged, but editing a value changes it.
     */
    @SerializedName("manufacturer")
    private String manufacturer;
    @SerializedName("model")
    private String model;
    @SerializedName("osVersion")
    private String osVersion;
    @SerializedName("apiLevel")
    private int apiLevel;
    @SerializedName("screenWidth")
    private int screenWidth;
    @SerializedName("screenHeight")
    private int screenHeight;
    @SerializedName("density")
    private float density;
    @SerializedName("appPackage")
    private String appPackage;
    @SerializedName("appVersion")
    private String appVersion;
    /**
     * Kept as long because the API 28+ version code is a long, and older int codes are widened to
     * fit.
     */
    @SerializedName("appVersionCode")
    private long appVersionCode;
    @SerializedName("locale")
    private String locale;
    @SerializedName("timeZone")
    private String timeZone;
    @SerializedName("networkType")
    private String networkType;

    /**
     * Android finds this field by name when unparceling; DeviceInfoCreator rebuilds instances
     * through the Parcel constructor.
     */
    public static final Parcelable.Creator<DeviceInfo> CREATOR = new DeviceInfoCreator();

    /**
     * Leaves strings null and numbers 0 until collectDeviceInfo runs.
     */
    public DeviceInfo() {
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    public DeviceInfo(Parcel in) {
        manufacturer = in.readString();
        model = in.readString();
        osVersion = in.readString();
        apiLevel = in.readInt();
        screenWidth = in.readInt();
        screenHeight = in.readInt();
        density = in.readFloat();
        appPackage = in.readString();
        appVersion = in.readString();
        // readLong must pair with writeLong here, because reading an int would shift every field
        // read after it.
        appVersionCode = in.readLong();
        locale = in.readString();
        timeZone = in.readString();
        networkType = in.readString();
    }

    /**
     * Fills this instance from the running device and returns it. The app version stays null when
     * the package manager does not know the package.
     */
    public DeviceInfo collectDeviceInfo(Context context) {
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        apiLevel = Build.VERSION.SDK_INT;
        // Width, height and density come from the metrics in effect when the call is made.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
        appPackage = context.getPackageName();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appPackage, 0);
            appVersion = packageInfo.versionName;
            // getLongVersionCode exists only from API 28 (P); older devices fall back to the int
            // versionCode, so a code of 42 reads 42 on either path.
            appVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app version stays unset.
        }
        // Locale.toString gives forms such as "en_US", and the zone ID gives forms such as
        // "Europe/Paris".
        locale = Locale.getDefault().toString();
        timeZone = TimeZone.getDefault().getID();
        // Copies whatever network type SdkHelper holds at this moment; nothing is measured here.
        networkType = SdkHelper.networkType;
        // Returning this lets callers chain the calls, as in new
        // DeviceInfo().collectDeviceInfo(context).
        return this;
    }

    @Override
    public int describeContents() {
        // No field is a file descriptor, so no content flags are needed.
        return 0;
    }

    /**
     * Order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any string may be null; writeString and readString carry null through unchanged.
        dest.writeString(manufacturer);
        dest.writeString(model);
        dest.writeString(osVersion);
        dest.writeInt(apiLevel);
        dest.writeInt(screenWidth);
        dest.writeInt(screenHeight);
        dest.writeFloat(density);
        dest.writeString(appPackage);
        dest.writeString(appVersion);
        dest.writeLong(appVersionCode);
        dest.writeString(locale);
        dest.writeString(timeZone);
        dest.writeString(networkType);
    }
}
