package com.tortaza.sdk.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.android.vending.INSTALL_REFERRER and keeps its "referrer" extra.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final String PREFERENCES = "com.tortaza.sdk.analytics.InstallReferrerReceiver";
    private static final String EXTRA_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra(EXTRA_REFERRER);
        if (referrer != null) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(EXTRA_REFERRER, referrer).commit();
        }
    }

    /**
     * Null until a referrer has been received.
     */
    public static String getReferrer(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(EXTRA_REFERRER, null);
    }
}
