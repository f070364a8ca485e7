package com.tordaza.external.displaycrawler.internal.model;

import android.view.View;

/**
 * The visibility of a view, as View.VISIBLE, View.INVISIBLE and View.GONE.
 */
public enum Visibility {
    VISIBLE,
    INVISIBLE,
    GONE;

    /**
     * Any value other than View.INVISIBLE and View.GONE counts as VISIBLE.
     */
    public static Visibility of(int viewVisibility) {
        if (viewVisibility == View.GONE) {
            return GONE;
        }
        if (viewVisibility == View.INVISIBLE) {
            return INVISIBLE;
        }
        return VISIBLE;
    }
}
