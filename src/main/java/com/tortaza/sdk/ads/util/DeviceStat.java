package com.tortaza.sdk.ads.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Each lookup catches its own failures and returns null or "" instead of throwing, so a missing
 * service or permission only leaves that value empty.
 */
public class DeviceStat {


	public static String retreiveCarrier(Context context) {
		String carrier = null;
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			carrier = manager.getNetworkOperatorName();
		} catch (Throwable t) {

		}
		return carrier;
	}

	public static String retreiveAppVersion(Context context) {
		String appVersion = null;
		try {
			// versionCode of this app's own package, as a decimal string; null if the package
			// lookup fails.
			appVersion = Integer
					.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return appVersion;
	}

	public static String retreiveOsVersion(Context context) {
		// API level rather than release name, e.g. "28".
		return Integer.toString(android.os.Build.VERSION.SDK_INT);
	}
	
	public static String retreiveImei(Context context) {
		String imei = null;
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = manager.getDeviceId();
		} catch (Throwable t) {

		}
		return imei;
	}

	public static String retreiveMac(Context context) {
		String mac = null;
		try {
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			mac = info.getMacAddress();
		} catch (Throwable t) {

		}
		return mac;
	}
	
	public static boolean isTablet(Context context) {
		// Screen size values are ordered, so >= LARGE counts both large and xlarge layouts as
		// tablets.
		return (context.getResources().getConfiguration().screenLayout
			    & Configuration.SCREENLAYOUT_SIZE_MASK)
			    >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public static String retreiveDeviceType(Context context) {
		return isTablet(context) ? "tablet" : "phone";
	}
	
	public static String retreiveDeviceModel(Context context) {
		return Build.MODEL;
	}
	
	public static String retreiveDeviceManufacturer(Context context) {
		return Build.MANUFACTURER;
	}
	
	public static String retreiveMNC(Context context){
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = manager.getNetworkOperator();
			if (networkOperator != null) {
				// The operator string is the 3-digit MCC followed by the MNC, e.g. "310260" gives
				// "260". A string shorter than 3 characters throws, which is logged and yields "".
				return networkOperator.substring(3);
			}
		} catch (Exception e) {
			D.e("DeviceStat",Log.getStackTraceString(e));
		}
		return "";
	}
	
	public static String retreiveMCC(Context context){
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = manager.getNetworkOperator();
			if (networkOperator != null) {
				// Same layout as above: "310260" gives "310".
				return networkOperator.substring(0, 3);
			}
		} catch (Exception e) {
			D.e("DeviceStat",Log.getStackTraceString(e));
		}
		return "";
	}
	
	public static String retriveSdkVersion(Context context) {
        return "0.57.5";
    }

    public static String retriveSdkName(Context context) {
        return "com.tortaza.sdk";
    }

	

}
