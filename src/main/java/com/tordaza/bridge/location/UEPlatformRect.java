/*
 * Immutable rectangle made of an origin point and a size. Gson writes and reads it as the nested
 * objects origin and size.
 */
package com.tordaza.bridge.location;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Support UEPlatformRect Location
 */
public class UEPlatformRect {
    @SerializedName("origin")
    @Expose
    public final UEPlatformPoint mOrigin;
    @SerializedName("size")
    @Expose
    public final UEPlatformSize mSize;

    public UEPlatformRect(UEPlatformPoint origin, UEPlatformSize size) {
        this.mOrigin = origin;
        this.mSize = size;
    }

    /**
     * Convenience form that wraps the four floats in a new point and a new size.
     */
    public UEPlatformRect(float x, float y, float width, float height) {
        this(new UEPlatformPoint(x, y), new UEPlatformSize(width, height));
    }

    @NonNull
    @Override
    public String toString() {
        // Calls toString on both parts, so a rectangle built with a null origin or size throws
        // here.
        return "AcmeRect{" +
                "mOrigin=" + mOrigin.toString() +
                ", mSize=" + mSize.toString() +
                '}';
    }
}
