/*
 * Debug logging gate: each method forwards to Log only after setDebug(true), and the static flag
 * is off by default and shared across the process.
 */
package com.tortaza.sdk.ads.util;

public class D {
	private static boolean isDebug = false;
	
	public static void setDebug(boolean isDebug) {
		D.isDebug = isDebug;
	}
	
	public static void d(String tag, String message) {
		if(isDebug) Log.d(tag, message);
	}
	
	public static void e(String tag, String message) {
		if(isDebug) Log.e(tag, message);
	}
	
	public static void w(String tag, String message) {
		if(isDebug) Log.w(tag, message);
	}
	
	public static void w(String tag, String message, Throwable e) {
		// The stack trace is folded into the message text passed to the two-argument Log.w.
		if(isDebug) Log.w(tag, message + "\n" + Log.getStackTraceString(e));
	}
}
