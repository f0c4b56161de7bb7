package com.tortaza.sdk.mediation;

import android.content.Context;
import android.text.TextUtils;

import com.tortaza.sdk.ads.util.DeviceStat;
import com.tortaza.sdk.ads.util.FakeDeviceId;
import com.tortaza.sdk.ads.util.ODIN;
import com.tortaza.sdk.model.Ad;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.model.InterstitialAd;
import com.tortaza.sdk.net.ServerCommunicationException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads options and ads from the ad server. Every call blocks, so callers run them off the main
 * thread (ThreadTask).
 */
public abstract class AdsProvider {

    private static AdsProvider instance;

    /**
     * Built once, on first use, and holding the application context, so no Activity is kept alive
     * by it; synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized AdsProvider get(Context context) {
        if (instance == null) {
            instance = new AdsProviderImplModern(context.getApplicationContext());
        }
        return instance;
    }

    public abstract Result retreiveAdOptionsSync(AdParameters adParameters) throws ServerCommunicationException;

    public abstract Result retreiveInterstitialOptionsSync(AdParameters adParameters) throws ServerCommunicationException;

    public abstract Result retreiveVideoOptionsSync(AdParameters adParameters) throws ServerCommunicationException;

    public abstract Result loadAdSync(Ad ad, AdParameters adParameters) throws ServerCommunicationException;

    public abstract Result loadInterstitialSync(InterstitialAd interstitial, AdParameters adParameters, String type) throws ServerCommunicationException;

    public abstract String loadVideoSync(InterstitialAd interstitial, AdParameters adParameters, String type) throws ServerCommunicationException;

    public abstract Result loadAppWallSync(AdParameters adParams, boolean incent) throws ServerCommunicationException;

    /**
     * Appends the parameters that have a value to the url's query, names and values URL-encoded.
     */
    public static String buildUri(String url, Map<String, String> params) {
        final StringBuilder result = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!TextUtils.isEmpty(param.getValue())) {
                try {
                    result.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform supports UTF-8, so this only turns the checked exception
                    // into an unchecked one.
                    throw new IllegalStateException(e);
                }
                separator = '&';
            }
        }
        return result.toString();
    }

    /**
     * The device fields sent with every ad request. Values that cannot be read are null.
     */
    public static Map<String, String> getDeviceParams(Context context) {
        // Unreadable values stay in the map as null; buildUri leaves them out.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("package", context.getPackageName());
        params.put("app_version", DeviceStat.retreiveAppVersion(context));
        params.put("os", DeviceStat.retreiveOsVersion(context));
        params.put("carrier", DeviceStat.retreiveCarrier(context));
        params.put("mcc", DeviceStat.retreiveMCC(context));
        params.put("mnc", DeviceStat.retreiveMNC(context));
        params.put("imei", DeviceStat.retreiveImei(context));
        params.put("mac", DeviceStat.retreiveMac(context));
        params.put("device_type", DeviceStat.retreiveDeviceType(context));
        params.put("device_model", DeviceStat.retreiveDeviceModel(context));
        params.put("device_manufacturer", DeviceStat.retreiveDeviceManufacturer(context));
        params.put("sdkname", DeviceStat.retriveSdkName(context));
        params.put("sdkversion", DeviceStat.retriveSdkVersion(context));
        params.put("odin", ODIN.getODIN1(context));
        params.put("device_id", FakeDeviceId.get(context));
        return params;
    }

    /**
     * The account and placement fields that Tracking events carry; only those that are set.
     */
    public static Map<String, String> getAnalyticsParams(Context context, AdParameters params) {
        // These use the same keys as AdParameters.buildParams for the same fields. Only null is
        // left out, so an empty string is still sent.
        final Map<String, String> result = new HashMap<String, String>();
        putIfSet(result, "aff", params.getAffId());
        putIfSet(result, "pub", params.getPublisherId());
        putIfSet(result, "app", params.getAppKey());
        putIfSet(result, "market", params.getMarket());
        putIfSet(result, "placement", params.getPlacementKey());
        return result;
    }

    private static void putIfSet(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    public static class Result {

        public enum Type {
            AD, INTERSTITIAL, OPTIONS, APP_WALL
        }

        private final Type type;
        private final Map<String, Object> extras;
        private final boolean success;

        /**
         * The extras map is kept as given, not copied, so later changes by its owner show through
         * getExtras().
         */
        public Result(Type type, Map<String, Object> extras, boolean success) {
            this.type = type;
            this.extras = extras;
            this.success = success;
        }

        public Map<String, Object> getExtras() {
            return extras;
        }
    }
}
