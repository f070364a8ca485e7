/*
 * Gives each thread its own SimpleDateFormat, because a single shared instance is not thread-safe.
 */
package com.tordaza.utilities;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormatThreadLocal extends ThreadLocal {
    @Override
    public final Object initialValue() {
        // Uses day/month/year with 24-hour time in the device's default locale.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
    }
}
