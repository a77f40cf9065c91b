package com.dralerio.tembangkenanganoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device. AudioCacheService hands it the application context when it is
 * created; the screens ask only once they are bound to that service.
 */
public final class NetworkUtils {

    /**
     * Null until setContext(); the checks below throw NullPointerException if called earlier.
     */
    private static Context appContext;

    private NetworkUtils() {
    }

    static void setContext(Context context) {
        // The application context, so the static field keeps no activity alive.
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        // Only Wi-Fi counts; other connected networks give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
