/*
 * Reports whether the device has a connected active network, finding the Application context by
 * reflection so callers need none.
 */
package com.solroro.lagugenhalilintarr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that hold no Context.
 */
public final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which counts as unavailable.
        return info != null && info.isConnected();
    }

    // The process's Application, from the framework's hidden ActivityThread.currentApplication().
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            // Any reflection failure, such as a missing class or method, surfaces as this
            // unchecked exception.
            throw new IllegalStateException("No application context", e);
        }
    }
}
