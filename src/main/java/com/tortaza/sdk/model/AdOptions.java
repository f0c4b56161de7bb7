package com.tortaza.sdk.model;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad server's answer to an options request: which networks to show, in what order, and how
 * often to refresh.
 */
public class AdOptions<T extends Ad> {

    public enum AdType {
        MMA, INTERSTITIAL, VAST
    }

    public enum ShowLogic {
        RANDOM, RR, SEQ, WATERFLOW
    }

    private final AdType type;
    private final ShowLogic showLogic;
    /** Seconds. */
    private final int refreshRate;
    /** Seconds. */
    private final int refreshRateFailed;
    private final List<T> ads;
    private final int disableThreshold;
    private final boolean wifi;
    private final boolean mobile;
    private final int dd;
    private final double td;

    public AdOptions(AdType type, ShowLogic showLogic, int refreshRate, int refreshRateFailed, List<T> ads,
            int disableThreshold, boolean wifi, boolean mobile, int dd, double td) {
        this.type = type;
        this.showLogic = showLogic;
        this.refreshRate = refreshRate;
        this.refreshRateFailed = refreshRateFailed;
        // Copied and read-only, so neither the caller's list nor getAds() can change the options.
        this.ads = Collections.unmodifiableList(new ArrayList<T>(ads));
        this.disableThreshold = disableThreshold;
        this.wifi = wifi;
        this.mobile = mobile;
        this.dd = dd;
        this.td = td;
    }

    /**
     * Each entry of "ads" becomes an instance of adClass, built with its (String, List) constructor.
     * A missing or unknown show_logic means RANDOM; an unknown type is kept as null.
     */
    public static <T extends Ad> AdOptions<T> parse(JSONObject json, Class<? extends Ad> adClass) throws JSONException {
        final List<T> ads = new ArrayList<T>();
        // A missing "ads" array throws JSONException. Each entry needs a "name", while a missing
        // "keys" gives an empty list.
        final JSONArray jsonAds = json.getJSONArray("ads");
        for (int i = 0; i < jsonAds.length(); i++) {
            final JSONObject jsonAd = jsonAds.getJSONObject(i);
            final List<String> keys = new ArrayList<String>();
            final JSONArray jsonKeys = jsonAd.optJSONArray("keys");
            for (int k = 0; jsonKeys != null && k < jsonKeys.length(); k++) {
                keys.add(jsonKeys.getString(k));
            }
            try {
                @SuppressWarnings("unchecked")
                T ad = (T) adClass.getConstructor(String.class, List.class).newInstance(jsonAd.getString("name"), keys);
                ads.add(ad);
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new IllegalArgumentException(adClass + " cannot be built from options", e);
            }
        }
        // A missing "type" or "show_logic" reads as "", which no constant matches, so the default
        // is used. Missing numbers read as 0, and wifi and mobile default to true.
        return new AdOptions<T>(valueOf(AdType.class, json.optString("type"), null),
                valueOf(ShowLogic.class, json.optString("show_logic"), ShowLogic.RANDOM),
                json.optInt("refresh_rate"), json.optInt("refresh_rate_failed"), ads,
                json.optInt("disable_threshold"), json.optBoolean("wifi", true), json.optBoolean("mobile", true),
                json.optInt("dd"), json.optDouble("td", 0.0));
    }

    private static <E extends Enum<E>> E valueOf(Class<E> cls, String name, E defValue) {
        try {
            // Locale.US keeps the upper-casing the same on every device, e.g. "waterflow" becomes
            // WATERFLOW even under a Turkish locale.
            return Enum.valueOf(cls, name.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return defValue;
        }
    }

    public ShowLogic getShowLogic() {
        return showLogic;
    }

    public List<T> getAds() {
        return ads;
    }

    public long getRefreshRateMs() {
        // The multiplication is done in long, e.g. 30 gives 30000 ms, and large values cannot
        // overflow int.
        return refreshRate * 1000L;
    }

    public long getRefreshRateFailedMs() {
        return refreshRateFailed * 1000L;
    }

    /**
     * Battery percentage below which banners stop refreshing; 0 never stops them.
     */
    public int getDisableThreshold() {
        return disableThreshold;
    }

    public int getDd() {
        return dd;
    }

    /**
     * Hours DebugServicePermitter waits from its first check.
     */
    public double getTd() {
        return td;
    }
}
