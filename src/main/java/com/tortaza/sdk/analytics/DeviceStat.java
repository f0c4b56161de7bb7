/*
 * Collects device, app and SDK descriptors once per process and hands them out as one shared
 * read-only map, which EventTracker merges into every hit and forwards to Flurry. Most lookups
 * swallow their own failure and yield null, a default or an empty string, so a missing permission
 * or service leaves a gap in the map rather than an exception. The public lookups can also be
 * called on their own.
 */
package com.tortaza.sdk.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.tortaza.sdk.ads.util.ConnectionTypeUtil;
import com.tortaza.sdk.ads.util.D;
import com.tortaza.sdk.ads.util.Log;
import com.tortaza.sdk.ads.util.StringUtils;
import com.tortaza.sdk.res.ResourceHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DeviceStat {

    private static String deviceID;

    private static Map<String, String> deviceParams = null;

    /**
     * Synchronized and cached: the first caller's context fills the map, and later calls return
     * the same map even if they pass another context.
     */
    public synchronized static Map<String, String> getDeviceParams(Context context) {
        if (deviceParams == null) {
            Map<String, String> params = new HashMap<String, String>();

            params.put("platform", "android");
            params.put("package", context.getPackageName());
            params.put("app_version", retreiveAppVersion(context));
            params.put("carrier", retreiveCarrier(context));
            params.put("os", retreiveOsVersion(context));
            params.put("imei", retreiveImei(context));
            params.put("odin", ODIN.getODIN1(context));
            params.put("mac", retreiveMac(context));
            params.put("sdkname", retriveSdkName(context));
            params.put("sdkversion", retriveSdkVersion(context));
            params.put("connectionType", ConnectionTypeUtil.getConnectionType(context));
            // A missing market resource falls back to "default", unlike ad_type, whose fallback is
            // "custom", and created_date and campaign, which become empty strings.
            try {
                params.put("market", context.getString(ResourceHelper.getResource("market", "string", context)));
            } catch (Exception e) {
                D.d("AnalyticsException", Log.getStackTraceString(e));
                params.put("market", "default");
            }

            params.put("ad_type", StringUtils.getAdType(context));
            params.put("created_date", StringUtils.getCreatedDateField(context));
            params.put("campaign", StringUtils.getCampaignField(context));

            // Read-only because the map is shared; EventTracker copies or merges it into its own
            // maps before adding keys.
            deviceParams = Collections.unmodifiableMap(params);
        }

        return deviceParams;
    }

    private static String retriveSdkVersion(Context context) {
        return "0.57.5";
    }

    private static String retriveSdkName(Context context) {
        return "com.tortaza.sdk";
    }

    /**
     * Null when the telephony service is unavailable or the call throws.
     */
    public static String retreiveCarrier(Context context) {
        String carrier = null;

        try {
            carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        } catch (Throwable ignore) {
        }

        return carrier;
    }

    /**
     * versionCode as decimal text, for example 12 becomes "12"; null if the package cannot be
     * found.
     */
    public static String retreiveAppVersion(Context context) {
        String appVersion = null;
        try {
            appVersion = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        return appVersion;
    }

    public static String retreiveOsVersion(Context context) {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * getDeviceId needs the phone-state permission; any Throwable, including the resulting
     * SecurityException, yields null.
     */
    public static String retreiveImei(Context context) {
        String phoneId = null;
        try {
            phoneId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Throwable ignore) {
        }

        return phoneId;
    }

    /**
     * Null when the Wi-Fi service or connection info is unavailable, since the
     * NullPointerException is swallowed as well.
     */
    public static String retreiveMac(Context context) {
        String mac = null;
        try {
            WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            mac = wManager.getConnectionInfo().getMacAddress();
        } catch (Throwable ignore) {
        }

        return mac;
    }
}
