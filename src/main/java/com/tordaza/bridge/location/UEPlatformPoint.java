/*
 * Immutable pair of float coordinates. Gson maps the fields to the JSON keys x and y, and Expose
 * includes them when Gson is set to honour that annotation.
 */
package com.tordaza.bridge.location;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Support UEPlatformPoint Location
 */
public class UEPlatformPoint {
    @SerializedName("x")
    @Expose
    public final float mValueX;
    @SerializedName("y")
    @Expose
    public final float mValueY;

    public UEPlatformPoint(float valueX, float valueY) {
        this.mValueX = valueX;
        this.mValueY = valueY;
    }

    @NonNull
    @Override
    public String toString() {
        return "AcmePoint{" +
                "mValueX=" + mValueX +
                ", mValueY=" + mValueY +
                '}';
    }
}
