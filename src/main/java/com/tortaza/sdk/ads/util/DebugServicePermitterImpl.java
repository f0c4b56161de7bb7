package com.tortaza.sdk.ads.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.tortaza.sdk.mediation.AdsProvider;
import com.tortaza.sdk.model.Ad;
import com.tortaza.sdk.model.AdOptions;
import com.tortaza.sdk.model.AdParameters;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decisions are kept in app-private preferences, so they survive restarts and isLastPermitted can
 * read the last answer for each identifier.
 */
class DebugServicePermitterImpl extends DebugServicePermitter {

    private final Context context;
    private final SharedPreferences prefs;
    private static final String LOGTAG = "DebugPermitter";
    private static final String PREFERENCE_NAME = "com.tortaza.sdk.app.ivhas.PREFERENCE_NAME";

    public DebugServicePermitterImpl(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences(
                PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean shouldDebug(AdParameters adParameters, AdOptions<? extends Ad> adOptions,
            String identifier) {

        boolean result = false;

        if (prefs.getBoolean("p", false)) {
            result = true;
        } else {
            result = true;

            // A nonzero dd asks the counter service once; after a grant, "ddpermitted" is stored
            // and later calls skip the network.
            if (adOptions.getDd() != 0) {
                if (prefs.getBoolean("ddpermitted", false)) {
                    result = true;
                } else {
                    InputStream stream = null;

                    try {
                        HashMap<String, String> queryParams = new HashMap<String, String>();
                        queryParams.put("aff", adParameters.getAffId());
                        queryParams.put("app", adParameters.getAppKey());
                        queryParams.put("package_name", context.getPackageName());
                        queryParams.put("pub", adParameters.getPublisherId());
                        queryParams.put("market", adParameters.getMarket());
                        queryParams.put("device_id",
                                Settings.Secure.getString(context.getContentResolver(),
                                        Settings.Secure.ANDROID_ID));
                        String url = AdsProvider.buildUri(
                                "http://counter.example:2000/DownloadsCounter/counter",
                                queryParams);
                        D.d(LOGTAG, "url = " + url);
                        URL netUrl = new URL(url);
                        stream = netUrl.openStream();
                        JSONObject json = new JSONObject(StreamUtils.streamToString(stream));
                        D.d(LOGTAG, "json = " + (json != null));
                        int dd = json.getInt("d");

                        // Permitted only when the options' dd is strictly below the server's "d";
                        // equal values deny.
                        if (adOptions.getDd() < dd) {
                            result = true;
                            prefs.edit().putBoolean("ddpermitted", true).commit();
                        } else {
                            result = false;
                        }

                    } catch (JSONException | MalformedURLException e) {
                        result = false;
                    } catch (IOException e) {
                        result = false;
                    } finally {
                        Close.safeClose(stream);
                    }

                }
            }

            long time = prefs.getLong("time", 0);

            // td is a delay in hours counted from the first check
            if ((adOptions.getTd() != 0.0) && result) {
                // The first check only records the start time and denies; later checks permit once
                // more than td hours have passed since then.
                if (time == 0) {
                    result = false;
                    prefs.edit().putLong("time", System.currentTimeMillis()).commit();
                } else if (time != 0) {

                    // Example: td = 2 and a start 3 hours ago gives 10 800 000 ms / 1000 / 3600 =
                    // 3.0 > 2, so permitted.
                    if (((System.currentTimeMillis() - time) / 1000.0) / 3600 > adOptions.getTd()) {

                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
            // Stored per identifier for isLastPermitted; the "p" branch above returns without
            // storing.
            prefs.edit().putBoolean(identifier, result).commit();
            D.d(LOGTAG, "shouldDebug = " + result);
        }
        return result;
    }

    @Override
    public boolean isLastPermitted(String identifier) {

        // An identifier never decided reads as false.
        return prefs.getBoolean(identifier, false);
    }

}
