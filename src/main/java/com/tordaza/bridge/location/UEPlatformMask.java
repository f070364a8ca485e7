/*
 * Describes a rectangular mask: a string identifier paired with a rectangle, which is an origin
 * point plus a size. The mask can turn that rectangle into an Android Rect or RectF, whose right
 * edge is origin x plus width and whose bottom edge is origin y plus height.
 */
package com.tordaza.bridge.location;

import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;

/**
 * Support UEPlatformMask Location
 */
public class UEPlatformMask {
    public final String mIdentifier;
    public final UEPlatformRect mRect;

    public UEPlatformMask(String identifier, UEPlatformRect rect) {
        this.mIdentifier = identifier;
        this.mRect = rect;
    }

    public UEPlatformMask(String identifier, UEPlatformPoint origin, UEPlatformSize size) {
        this(identifier, new UEPlatformRect(origin, size));
    }

    public UEPlatformMask(String identifier, float x, float y, float width, float height) {
        this(identifier, new UEPlatformPoint(x, y), new UEPlatformSize(width, height));
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    @NonNull
    @Override
    public String toString() {
        return "AcmeMaskLocation{" +
                "mIdentifier='" + mIdentifier +
                ", mRect=" + mRect.toString() +
                '}';
    }

    /**
     * The cast to int happens after the sum, so fractions are cut toward zero. For example, origin
     * x 10.7 and width 5.6 give left 10 and right 16, the integer part of 16.3.
     */
    public Rect toRect(){
        return new Rect(
                (int)mRect.mOrigin.mValueX,
                (int)mRect.mOrigin.mValueY,
                (int)(mRect.mOrigin.mValueX + mRect.mSize.mWidth),
                (int)(mRect.mOrigin.mValueY + mRect.mSize.mHeight));
    }

    /**
     * Keeps full float precision, so the same inputs give left 10.7 and right 16.3.
     */
    public RectF toRectF(){
        return new RectF(
                mRect.mOrigin.mValueX,
                mRect.mOrigin.mValueY,
                mRect.mOrigin.mValueX + mRect.mSize.mWidth,
                mRect.mOrigin.mValueY + mRect.mSize.mHeight);
    }
}
