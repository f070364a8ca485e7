/*
 * Immutable wrapper around a single Context reference.
 */
package com.tordaza.utilities;

import android.content.Context;

public final class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
