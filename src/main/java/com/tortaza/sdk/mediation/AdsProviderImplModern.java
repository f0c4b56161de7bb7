/*
 * Fetches ad options, ad payloads and an app wall over HTTP GET for the mediation layer, and
 * returns them as Result objects that carry their data in named extras. Every request URL starts
 * from buildUrl, which merges the caller's AdParameters with device parameters and an event
 * marker. Ad, interstitial and video loads then append the network name and numbered keys. Options
 * requests go through loadJSON, which caches each JSON response in a private SharedPreferences
 * file, keyed by the full request URL, until Config's lifetime runs out. The host, gateway, config
 * and clock all come from protected methods that subclasses can override.
 */
package com.tortaza.sdk.mediation;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.tortaza.sdk.ads.util.AdServerChooser;
import com.tortaza.sdk.ads.util.D;
import com.tortaza.sdk.ads.util.Log;
import com.tortaza.sdk.model.Ad;
import com.tortaza.sdk.model.AdOptions;
import com.tortaza.sdk.model.AdParameters;
import com.tortaza.sdk.model.AppWall;
import com.tortaza.sdk.model.AppWallItem;
import com.tortaza.sdk.model.InterstitialAd;
import com.tortaza.sdk.net.ServerCommunicationException;
import com.tortaza.sdk.net.ServerGateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsProviderImplModern extends AdsProvider {

    /**
     * Fixed app-wall endpoint. It is used as is rather than built from the server chooser's host,
     * and it is also returned as the base URL in the app-wall result.
     */
    private static final String URL_APPWALL = "http://appwall.example:1628/appwall?type=app";

    /**
     * Path added to the chosen host to load one network's ad, interstitial or video payload; the
     * request type goes in as a query parameter.
     */
    private final static String URL_ADS_QUERY = "/adnetworks/index.jsp";

    /**
     * Options paths, one per request type; each path's request_type value selects which set of
     * options the server returns.
     */
    private final static String URL_OPTIONS_MMA_QUERY = "/ad/1.0/ad.json?request_type=mma";
    private final static String URL_OPTIONS_INTERSTITIAL_QUERY = "/ad/1.0/ad.json?request_type=interstitial";
    private final static String URL_OPTIONS_VIDEO_QUERY = "/ad/1.0/ad.json?request_type=vast";

    /**
     * Needed both for the device parameters in buildUrl and for opening the cache preferences.
     */
    private final Context context;

    /**
     * Built once from the context; each request asks it for the host again rather than keeping a
     * URL.
     */
    private final AdServerChooser serverChooser;

    public AdsProviderImplModern(Context context) {
        this.context = context;
        serverChooser = new AdServerChooser(context);
    }

    private static enum RequestType {
        MMA,
        VIDEO,
        INTERSTITIAL
    }

    /**
     * Source of the cache lifetime; unless overridden, it returns the shared five-minute default.
     */
    protected Config getConfig() {
        return Config.DEFAULT;
    }

    protected ServerGateway getServerGateway() {
        return ServerGateway.getInstance();
    }

    protected AdServerChooser getServerChooser() {
        return serverChooser;
    }

    /**
     * Resolves the host at call time, then loads the mma options through the cache and parses each
     * entry as Ad.
     */
    public Result retreiveAdOptionsSync(AdParameters adParameters) throws ServerCommunicationException{
        final String baseUrl = "http://" + getServerChooser().getHost();
        return loadOptionsSync(adParameters, baseUrl + URL_OPTIONS_MMA_QUERY, Ad.class);
    }

    public Result retreiveInterstitialOptionsSync(AdParameters adParameters) throws ServerCommunicationException{
        final String baseUrl = "http://" + getServerChooser().getHost();
        return loadOptionsSync(adParameters, baseUrl + URL_OPTIONS_INTERSTITIAL_QUERY, InterstitialAd.class);
    }

    /**
     * Video options are parsed as InterstitialAd, like interstitial options, but they are
     * requested with request_type=vast.
     */
    public Result retreiveVideoOptionsSync(AdParameters adParameters) throws ServerCommunicationException {
        final String baseUrl = "http://" + getServerChooser().getHost();
        return loadOptionsSync(adParameters, baseUrl + URL_OPTIONS_VIDEO_QUERY, InterstitialAd.class);
    }

    /**
     * Always goes to the server, with no cache. The raw response text is returned unparsed in the
     * extras, together with the base URL and the ad, so the caller does the parsing.
     */
    public Result loadAdSync(Ad ad, AdParameters adParameters) throws ServerCommunicationException {
        final Map<String, Object> extras = new HashMap<String, Object>();
        final String baseUrl = "http://" + getServerChooser().getHost();
        final Uri.Builder b = Uri.parse(buildUrl(baseUrl + URL_ADS_QUERY, adParameters)).buildUpon();

        b.appendQueryParameter("network", ad.getName());
        // Keys are numbered from 1: keys a and b give reg1=a and reg2=b, and an empty key list
        // adds no reg parameters.
        int i = 1;
        for (String key : ad.getKeys()) {
            b.appendQueryParameter("reg" + i, key);
            ++i;
        }
        b.appendQueryParameter("request_type", "mma");
        final String url = b.build().toString();
        D.d("AdsProviderImpl", "Loading mma -> " + url);


        String stringResult = getServerGateway().sendGetRequestString(url);
        D.d("AdsProviderImpl", "Response mma -> " + stringResult);

        extras.put("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD_DATA", stringResult);
        extras.put("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD_BASE_URL", baseUrl);
        extras.put("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD", ad);

        return new Result(Result.Type.AD, extras, true);
    }

    /**
     * Builds the same URL as loadAdSync but with request_type=interstitial, and returns a Result
     * of type INTERSTITIAL.
     */
    public Result loadInterstitialSync(InterstitialAd interstitial, AdParameters adParameters, String type) throws ServerCommunicationException {
        final Map<String, Object> extras = new HashMap<String, Object>();
        final String baseUrl = "http://" + getServerChooser().getHost();
        final Uri.Builder b = Uri.parse(buildUrl(baseUrl + URL_ADS_QUERY, adParameters)).buildUpon();

        b.appendQueryParameter("network", interstitial.getName());
        int i = 1;
        for (String key : interstitial.getKeys()) {
            b.appendQueryParameter("reg" + i, key);
            ++i;
        }
        if (type == null) {
            b.appendQueryParameter("request_type", "interstitial");
        } else {
            b.appendQueryParameter("request_type", "interstitial");
        }
        final String url = b.build().toString();
        D.d("AdsProviderImpl", "Loading interstitial -> " + url);
        String stringResult = getServerGateway().sendGetRequestString(url);
                D.d("AdsProviderImpl", "Response interstitial -> " + stringResult);

        extras.put("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD", interstitial);
        extras.put("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD_DATA", stringResult);
        extras.put("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD_BASE_URL", baseUrl);

        return new Result(Result.Type.INTERSTITIAL, extras, true);
    }

    /**
     * Returns the raw response text directly instead of a Result, after requesting with
     * request_type=vast.
     */
    public String loadVideoSync(InterstitialAd interstitial, AdParameters adParameters, String type) throws ServerCommunicationException {
        final String baseUrl = "http://" + getServerChooser().getHost();
        final Uri.Builder b = Uri.parse(buildUrl(baseUrl + URL_ADS_QUERY, adParameters)).buildUpon();

        b.appendQueryParameter("network", interstitial.getName());
        int i = 1;
        for (String key : interstitial.getKeys()) {
            b.appendQueryParameter("reg" + i, key);
            ++i;
        }
        b.appendQueryParameter("request_type", "vast");
        final String url = b.build().toString();
        D.d("AdsProviderImpl", "Loading video -> " + url);
        String stringResult = getServerGateway().sendGetRequestString(url);
                D.d("AdsProviderImpl", "Response video -> " + stringResult);

        return stringResult;

    }

    /**
     * Starts from the fixed app-wall URL, adds the incent flag, and parses the response into an
     * AppWall; nothing is cached.
     */
    public Result loadAppWallSync(AdParameters adParams, boolean incent) throws ServerCommunicationException {
        final Map<String, Object> extras = new HashMap<String, Object>();

        final String url = URL_APPWALL;
        final Uri.Builder b = Uri.parse(buildUrl(url, adParams)).buildUpon();


        b.appendQueryParameter("incent", incent ? "true" : "false");

        final String requestUrl = b.build().toString();

        final JSONObject jsonResponse = getServerGateway().sendGetRequestJSON(requestUrl, null);

        AppWall appWall;

        try {
            final ArrayList<AppWallItem> apps = new ArrayList<AppWallItem>();

            // A missing array, or a missing or mistyped field in any item, throws JSONException
            // and fails the whole wall, not just that item.
            JSONArray jsonArray = jsonResponse.getJSONArray("campaings");

            for(int i = 0, len = jsonArray.length();i < len;++i){
                JSONObject oAppWallItem = jsonArray.getJSONObject(i);

                // Each item gets an empty string array as its fifth constructor argument; the
                // other values come straight from the JSON fields.
                AppWallItem item = new AppWallItem(
                        oAppWallItem.getDouble("payout"),
                        oAppWallItem.getString("description"),
                        oAppWallItem.getString("title"),
                        oAppWallItem.getString("packagename"),
                        new String[0],
                        oAppWallItem.getString("type"),
                        oAppWallItem.getString("icon"),
                        oAppWallItem.getString("link")
                        );
                apps.add(item);
            }

            // The wall's incent flag and title are read from global_opt in the response,
            // separately from the incent value sent in the request.
            final JSONObject globalOpt = jsonResponse.getJSONObject("global_opt");
            appWall = new AppWall(
                    globalOpt.getBoolean("incent"),
                    globalOpt.getString("title"),
                    apps);
        } catch (JSONException e) {
            // Parse failures are rethrown with the JSON parse code, so callers only need to handle
            // one exception type.
            throw new ServerCommunicationException(ServerCommunicationException.ERROR_CODE_JSON_PARSE, e);
        }

        extras.put("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD", appWall);
        extras.put("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD_BASE_URL", URL_APPWALL);

        return new Result(Result.Type.APP_WALL, extras, true);
    }

    /**
     * Cache settings; optionsExpireTime is a lifetime in milliseconds.
     */
    public static class Config {
        public static final Config DEFAULT;

        static {
            Config c = new Config();
            // Five minutes is 300,000 ms.
            c.optionsExpireTime = TimeUnit.MINUTES.toMillis(5);
            DEFAULT = c;
        }

        public long optionsExpireTime;

        public long getOptionsExpireTime() {
            return optionsExpireTime;
        }
    }

    /**
     * Clock for cache expiry; overriding it shifts both the deadlines written and the checks made
     * against them.
     */
    protected long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Removes both entries for a key with a synchronous commit. All three cache methods lock the
     * same instance, so a reset cannot interleave with another thread's read or write.
     */
    protected synchronized void resetCache(String key) {
        final String prefsName = "com.tortaza.sdk.mediation.AdsProviderImplModern.CACHE";
        // Each cached URL uses two entries: expire_ holds an absolute time in ms and json_ holds
        // the response text.
        final String byExpireKey = "expire_" + key;
        final String byJsonKey = "json_" + key;

        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(byExpireKey);
        editor.remove(byJsonKey);
        editor.commit();
    }

    /**
     * Returns null on an expired, missing or unparseable entry, and in every such case clears the
     * key.
     */
    protected synchronized JSONObject loadJSONFromCache(String key) {
        JSONObject result = null;
        final String prefsName = "com.tortaza.sdk.mediation.AdsProviderImplModern.CACHE";
        final String byExpireKey = "expire_" + key;
        final String byJsonKey = "json_" + key;

        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // A missing entry reads as 0, so any positive current time counts as expired; the call
        // clears the key and returns null.
        final long expireTime = prefs.getLong(byExpireKey, 0L);
        final long currentTime = currentTime();
        // The test is strictly greater: an entry written at 1,000,000 ms with the 300,000 ms
        // lifetime is still served at 1,300,000 and dropped at 1,300,001.
        if (currentTime > expireTime) {
            resetCache(key);
        } else {
            final String json = prefs.getString(byJsonKey, null);

            // Stored text that fails to parse is logged and removed, so the next call fetches
            // again.
            if (json != null) {
                try {
                    result = new JSONObject(json);
                } catch (JSONException e) {
                    D.d("AdsProviderImplModern", "unable to load json - >" + json);
                    D.d("AdsProviderImplModern", Log.getStackTraceString(e));
                    resetCache(key);
                }
            }
        }
        return result;
    }

    protected synchronized void putJSONToCache(String key, JSONObject json, long expireTime) {
        final String prefsName = "com.tortaza.sdk.mediation.AdsProviderImplModern.CACHE";
        final String byExpireKey = "expire_" + key;
        final String byJsonKey = "json_" + key;

        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(byJsonKey, json.toString());
        // Stores an absolute deadline, current time plus the lifetime, rather than the lifetime
        // itself.
        editor.putLong(byExpireKey, currentTime() + expireTime);
        editor.commit();
    }

    /**
     * Reads the cache first and goes to the server on a miss. The key is the whole URL, query
     * parameters included, so any change in parameters misses.
     */
    protected JSONObject loadJSON(String url, boolean withCache) throws ServerCommunicationException {
        JSONObject result = null;

        if (withCache) {
            result = loadJSONFromCache(url);
            D.d("AdsProviderImpl", "Loading json from cache -> " + url);
        }

        if (result == null) {
            D.d("AdsProviderImpl", "Loading ads json from server-> " + url);
            result = getServerGateway().sendGetRequestJSON(url, null);

            if (withCache) {
                // Only server responses are written, so a cache hit never extends an entry's
                // expiry.
                putJSONToCache(url, result, getConfig().getOptionsExpireTime());
            }
        }

        return result;
    }

    /**
     * The order sets which value wins for a shared name: device parameters overwrite the caller's,
     * and event is always r.
     */
    protected String buildUrl(String url, AdParameters adParams) {
        final Map<String, String> params = adParams.buildParams();

        params.putAll(getDeviceParams(context));

        params.put("event", "r");

        return buildUri(url, params);
    }

    /**
     * Does a cached fetch and then AdOptions.parse; the parsed options are returned in the extras
     * of an OPTIONS Result.
     */
    protected Result loadOptionsSync(AdParameters adParameters, String url, Class<? extends Ad> adClass) throws ServerCommunicationException {
        final String requestUrl = buildUrl(url, adParameters);
        final JSONObject json = loadJSON(requestUrl, true);
        D.d("AdsProviderImpl", "Ad json response  -> " + json);
        try {
            final AdOptions options = AdOptions.parse(json, adClass);
            final Map<String, Object> extras = new HashMap<String, Object>();

            extras.put("com.tortaza.sdk.mediation.AdsProvider.EXTRA_AD_OTPIONS", options);

            return new Result(Result.Type.OPTIONS, extras, true);
        } catch (JSONException e) {
            throw new ServerCommunicationException(ServerCommunicationException.ERROR_CODE_JSON_PARSE, e);
        }
    }
}
