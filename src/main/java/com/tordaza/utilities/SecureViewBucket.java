/*
 * Marks views as masked or unmasked through view tags and tracks masked views in a static
 * WeakHashMap, whose entries go away once a view is garbage-collected. The deprecated methods
 * forward to maskView and unmaskView, and setUnmaskTag sets only the tag without touching the map.
 */
package com.tordaza.utilities;

import android.view.View;

import com.tordaza.R;

import java.util.WeakHashMap;

public class SecureViewBucket {
    public static final WeakHashMap<View, Boolean> secureViews = new WeakHashMap<>();

    @Deprecated
    public static void addInSecureViewBucket(View view) {
        maskView(view);
    }

    @Deprecated
    public static void removeFromSecureViewBucket(View view) {
        unmaskView(view);
    }

    public static void maskView(View view) {
        if (view != null) {
            view.setTag(R.string.devrev_mask, "devrev-mask");
            // Masking again after an unmask drops the unmask tag, which would otherwise win.
            view.setTag(R.string.devrev_unmask, null);
            secureViews.put(view, true);
        }
    }

    public static void unmaskView(View view) {
        if (view != null) {
            view.setTag(R.string.devrev_unmask, "devrev-unmask");
            // Unmasking sets the unmask tag but leaves the mask tag in place.
            secureViews.remove(view);
        }
    }

    public static void setUnmaskTag(View view) {
        if (view != null) {
            view.setTag(R.string.devrev_unmask, "devrev-unmask");
        }
    }
}
