/*
 * Helpers over SharedPreferences: doubles are kept as their string form, while strings and
 * booleans are written together with a write timestamp under a prefixed companion key so that
 * reads can be gated by that time. Each put commits synchronously.
 */
package com.tortaza.sdk.ads.util;

import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private static final String EXPIRE_TIME_KEY = "com.tortaza.sdk.ads.util.SharedPreferencesUtils.EXPIRE_TIME.";

    // SharedPreferences has no double accessors, so doubles are stored as strings
    public static double getDouble(SharedPreferences sp, String key, double defValue) {
        double result = defValue;

        try {
            String storedDouble = sp.getString(key, null);
            // Double.valueOf(null) throws NullPointerException when the key is absent, which the
            // second catch turns into defValue.
            result = Double.valueOf(storedDouble);
        } catch (NumberFormatException e) {
            // value is not double
        } catch (NullPointerException e) {
            // value wasnt saved
        }
        return result;
    }

    public static void putDouble(SharedPreferences sp, String key, double value) {
        String myDouble = Double.toString(value);
        sp.edit().putString(key, myDouble).commit();
    }

    public static void putString(SharedPreferences sp, String key, String value) {
        SharedPreferences.Editor editor = sp.edit();

        final String expireTimeKey = EXPIRE_TIME_KEY + key;
        editor.putString(key, value);
        // Write time in milliseconds under EXPIRE_TIME_KEY + key, read back by the timed getString
        // and getBoolean.
        editor.putLong(expireTimeKey, System.currentTimeMillis());
        editor.commit();
    }

    public static String getString(SharedPreferences sp, String key, String defValue, long validFor) {
        final long expire = sp.getLong(EXPIRE_TIME_KEY + key, 0);
        // The stored write time is compared with |now - validFor|: with write time 1000, now 1500
        // and validFor 600, 900 <= 1000 returns the stored value; a key never written has write
        // time 0, so defValue comes back unless now equals validFor.
        final long age = Math.abs(System.currentTimeMillis() - validFor);
        return age <= expire ? sp.getString(key, defValue) : defValue;
    }

    public static String getString(SharedPreferences sp, String key, String defValue) {
         return sp.getString(key, defValue);
    }

    public static void putBoolean(SharedPreferences sp, String key, boolean value) {
        SharedPreferences.Editor editor = sp.edit();

        final String expireTimeKey = EXPIRE_TIME_KEY + key;
        editor.putBoolean(key, value);
        editor.putLong(expireTimeKey, System.currentTimeMillis());
        editor.commit();
    }

    public static boolean getBoolean(SharedPreferences sp, String key, boolean defValue, long validFor) {
        // Same gate as the timed getString, applied to the boolean value.
        final long expire = sp.getLong(EXPIRE_TIME_KEY + key, 0);
        final long age = Math.abs(System.currentTimeMillis() - validFor);
        return age <= expire ? sp.getBoolean(key, defValue) : defValue;
    }
}
