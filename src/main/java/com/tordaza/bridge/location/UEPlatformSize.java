/*
 * Immutable width and height pair of floats that Gson maps to the keys width and height. Nothing
 * here rejects zero or negative values.
 */
package com.tordaza.bridge.location;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Support UEPlatformSize Location
 */
public class UEPlatformSize {
    @SerializedName("width")
    @Expose
    public final float mWidth;
    @SerializedName("height")
    @Expose
    public final float mHeight;

    public UEPlatformSize(float width, float height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    @NonNull
    @Override
    public String toString() {
        return "AcmeSize{" +
                "mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                '}';
    }
}
