package com.tortaza.sdk.analytics;

import android.content.Context;
import android.content.SharedPreferences;

public class ValuesUtils {

    private static final String PREFERENCES = "com.tortaza.sdk.analytics.ValuesUtils";

    /**
     * Counts the calls made for key, kept across restarts; the returned count includes this call.
     */
    public synchronized static int getCallCount(String key, Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        int count = sp.getInt(key, 0) + 1;
        sp.edit().putInt(key, count).commit();
        return count;
    }
}
