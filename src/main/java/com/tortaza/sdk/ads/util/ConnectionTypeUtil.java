package com.tortaza.sdk.ads.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class ConnectionTypeUtil {

    /**
     * The active network's type in lower case ("wifi", "mobile", ...), "none" without a connected
     * network, or null when the state cannot be read.
     */
    public static String getConnectionType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info == null || !info.isConnected() ? "none" : info.getTypeName().toLowerCase(Locale.US);
        } catch (Throwable t) {
            D.e("ConnectionTypeUtil", Log.getStackTraceString(t));
            return null;
        }
    }
}
