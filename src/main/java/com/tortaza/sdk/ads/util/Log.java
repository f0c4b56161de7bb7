package com.tortaza.sdk.ads.util;

/**
 * Every message goes under one shared tag with the caller's tag as prefix, e.g. d("X", "y") logs
 * "X y" under "ExampleSdk". DEBUG is constant, so all levels always log.
 */
public class Log {

    private Log() {

    }

    public static final String LOGTAG = "ExampleSdk";
    private static final boolean DEBUG = true;

    public static void d(String tag, String msg) {
        if (DEBUG) {
            android.util.Log.d(Log.LOGTAG, tag + " " + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            android.util.Log.w(Log.LOGTAG, tag + " " + msg);
        }
    }

    public static void w(String tag, Throwable t) {
        if (DEBUG) {
            android.util.Log.w(Log.LOGTAG, tag + " " + getStackTraceString(t));
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            android.util.Log.e(Log.LOGTAG, tag + " " + msg);
        }
    }

    public static String getStackTraceString (Throwable t) {
        return android.util.Log.getStackTraceString(t);
    }
}
