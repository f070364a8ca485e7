/*
 * Reports whether the device has an active network with internet capability. It reads the
 * connectivity service through the SDK context. The lazy singleton holds no state, and the check
 * is static, so it needs no instance.
 */
package com.tordaza.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public final class NetworkMonitor {

    public static NetworkMonitor instance;

    public static NetworkMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) SdkHelper.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // From API 23 on, it checks the active network's capabilities for INTERNET. Older
            // versions fall back to NetworkInfo being connected or connecting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                // The INTERNET capability does not mean the connection has been validated as
                // actually reaching the internet.
                if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return true;
                }
            } else {
                NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                    return true;
                }
            }
        }
        return false;
    }
}
