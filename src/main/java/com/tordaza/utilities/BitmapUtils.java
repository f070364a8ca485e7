package com.tordaza.utilities;

import android.graphics.Bitmap;

public abstract class BitmapUtils {

    /**
     * True when both bitmaps have the same size, config and pixels. A null a is the same only as
     * a null b.
     */
    public static boolean areSame(Bitmap a, Bitmap b) {
        if (a == null) {
            return b == null;
        }
        return a.sameAs(b);
    }
}
