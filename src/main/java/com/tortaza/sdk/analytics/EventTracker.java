/*
 * Central analytics dispatcher: each event becomes a hit that merges caller parameters, an event
 * code, the shared device parameters and a device identifier. The hit is written to the persistent
 * store on a background task, then flushed by SendAnalyticsDataTask on a single-threaded executor.
 * When a Flurry key is set, the same event also goes to Flurry, but only while a session is open;
 * events sent before activityStart are stacked and replayed when it arrives. getInstance also
 * starts a background lookup of the advertising ID, which later hits reuse once it is set.
 */
package com.tortaza.sdk.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.flurry.android.FlurryAgent;
import com.tortaza.sdk.ads.util.AdInfo;
import com.tortaza.sdk.ads.util.D;
import com.tortaza.sdk.ads.util.FakeDeviceId;
import com.tortaza.sdk.ads.util.FileCacheUtils;
import com.tortaza.sdk.ads.util.GooglePlayServices;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class EventTracker {

    private static final String META_KOCHAVA_KEY = "com.tortaza.sdk.analytics.KOCHAVA_KEY";
    private static final String META_FLURRY_KEY = "com.tortaza.sdk.analytics.FLURRY_KEY";

    /**
     * One worker thread, so queued flush tasks run one after another rather than concurrently.
     */
    private static ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(1);

    private static EventTracker trackerInstance = null;

    private final String kochavaKey;

    private String flurryKey;

    private final Context context;
    private final AnalyticsStore store;

    private int sessionCount;

    /**
     * Flurry events produced while sessionCount is zero; a Stack, so activityStart replays them
     * newest first.
     */
    private final Stack<Pair<String, Map<String, String>>> pending = new Stack<>();

    private static final String[] KOCHAVA_KEYS = new String[]{"Step", "Button", "event", "conversion"};
    private static final String KOCHAVA_LOGTAG = "kochava";

    private static final String KOCHAVA_CLICK_TOKEN = "regular_%S_%S";

    protected static String advertisingID;
    protected Thread advertisingIdLoadTask = null;

    /**
     * Keeps the application context so no Activity is held by the singleton, and schedules a flush
     * task as soon as the tracker exists.
     */
    private EventTracker(Context context) {
        this.context = context.getApplicationContext();
        this.store = PersistentAnalyticsStore.get(context);
        EXECUTOR.execute(new SendAnalyticsDataTask(context));

        this.flurryKey = retreiveMetaData(context, META_FLURRY_KEY);
        this.kochavaKey = retreiveMetaData(context, META_KOCHAVA_KEY);
    }

    private EventTracker(Context context, String flurryKey) {
        this.context = context.getApplicationContext();
        this.store = PersistentAnalyticsStore.get(context);
        EXECUTOR.execute(new SendAnalyticsDataTask(context));

        this.flurryKey = flurryKey;
        this.kochavaKey = retreiveMetaData(context, META_KOCHAVA_KEY);
    }

    /**
     * Each call runs FileCacheUtils.checkFiles and, while no advertising ID is known, starts a new
     * lookup thread, so several calls before a lookup finishes start several threads. The instance
     * is built once, and later contexts are ignored.
     */
    public synchronized static EventTracker getInstance(final Context context) {
        FileCacheUtils.checkFiles(context);
        if (TextUtils.isEmpty(advertisingID)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AdInfo adInfo = new GooglePlayServices(context).getInfo();
                    if (adInfo != null) {
                        advertisingID = adInfo.getAdvertisingId();
                    }
                }
            }).start();
        }

        if (trackerInstance == null) {
            trackerInstance = new EventTracker(context);
        }

        return trackerInstance;
    }

    public void setFlurryKey(String key) {
        this.flurryKey = key;
    }

    /**
     * Returns a manifest meta-data value as text, or null with a debug log when the package, the
     * meta-data bundle or the key is missing; non-string values such as numbers are converted by
     * toString.
     */
    private static String retreiveMetaData(Context context, String key) {
        String metaKey = null;

        ApplicationInfo ai;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {
            Log.d("Analytics", "Application meta-data is missing. Please add " + key + " to meta-data.");
            return metaKey;
        }

        if (ai.metaData == null) {
            Log.d("Analytics", "Application meta-data is missing. Please add " + key + " to meta-data.");
        } else {
            if (ai.metaData.containsKey(key)) {
                metaKey = ai.metaData.get(key).toString();
            } else {
                Log.d("Analytics", "Application meta-data is missing. Please add " + key + " to meta-data.");
            }
        }
        return metaKey;
    }

    private static String buildLabel(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(entry.getKey())
                    .append("=")
                    .append(entry.getValue())
                    .append("&");
        }
        return URLEncoder.encode(builder.toString());
    }

    public static enum Event {
        DOWNLOAD, CLICK, CONVERSION, IMPRESSION, ADPATH_CONV, TARGET_URL, OPEN_APPWALL, OPEN_TIMER,
    }

    public void sendEvent(Event event) {
        sendEvent(event, null);
    }

    /**
     * Guard for calls that need an open session; in this class only startTimedEvent uses it.
     */
    private void checkAvailableSessions() {
        if (sessionCount == 0) {
            throw new IllegalStateException("You must start an session before send any data.");
        }
    }

    /**
     * A null params map becomes an empty one. The caller's map is copied for the stored hit, but
     * for CLICK the event code is also written into the caller's own map, which is then passed on
     * to Flurry.
     */
    public void sendEvent(Event event, Map<String, String> params) {
        if (params == null) {
            params = new HashMap<String, String>();
        }
        Map<String, String> hitParams = new HashMap<String, String>(params);

        switch (event) {
            case DOWNLOAD:
                hitParams.put("event", "d");
                break;
            case CLICK:
                hitParams.put("event", "cl");
                params.put("event", "cl");
                break;
            case IMPRESSION:
                hitParams.put("event", "i");
                break;
            case CONVERSION:
                hitParams.put("event", "cv");
                break;
            case ADPATH_CONV:
                hitParams.put("event", "adpath_conv");
                break;
            case TARGET_URL:
                hitParams.put("event", "target_url");
                break;
            case OPEN_APPWALL:
                hitParams.put("event", "open_appwall");
                break;
            case OPEN_TIMER:
                hitParams.put("event", "open_timer");
                break;
        }
        // Merged after the caller's values, so device keys win: a caller passing campaign=x gets
        // the resource campaign value in the stored hit.
        hitParams.putAll(DeviceStat.getDeviceParams(context));

        // If the background lookup from getInstance has not finished, the advertising ID is
        // fetched here on the caller's thread; when it is still unavailable, device_id comes from
        // FakeDeviceId.
        if (TextUtils.isEmpty(advertisingID)) {
            AdInfo adInfo = new GooglePlayServices(context).getInfo();
            if (adInfo != null) {
                advertisingID = adInfo.getAdvertisingId();
            }
        }

        if (advertisingID != null) {
            hitParams.put("device_id", advertisingID);
        } else {
            hitParams.put("device_id", FakeDeviceId.get(context));
        }

        // Storing the hit and scheduling the flush happen off the calling thread; each event
        // schedules its own flush task on the shared executor.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                store.putHit(hitParams);
                Log.d("Analytics", "executing hit");
                EXECUTOR.execute(new SendAnalyticsDataTask(context));

                return null;
            }
        }.execute();

        sendThirdParty(event.name(), params);
    }

    /**
     * Logs and throws when there are more than ten entries; in sendThirdParty the count includes
     * device_params and any added referrer, so nine caller params plus both come to eleven and
     * throw.
     */
    private void checkParams(Map<String, String> params) {
        if (params.size() > 10) {
            D.e("Analytics", "Too much params. Maximum is 10");
            throw new IllegalStateException("Too much params. Maximum is 10");
        }
    }

    /**
     * Adds the install referrer to the caller's map when none is given, then sends one Flurry
     * event whose device_params value packs every non-null device parameter as an encoded query
     * string such as platform=android&package=... .
     */
    private synchronized void sendThirdParty(String event, Map<String, String> params) {
        if (params == null) {
            params = new HashMap<String, String>();
        }
        if (params.get("referrer") == null) {
            String referrer = InstallReferrerReceiver.getReferrer(context);
            if (referrer != null) {
                params.put("referrer", referrer);
            }
        }

        if (!TextUtils.isEmpty(flurryKey)) {
            D.d("analytics", "flurry key is not empty, OK...");
            Map<String, String> deviceParams = new HashMap<String, String>(DeviceStat.getDeviceParams(context));
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> pair : deviceParams.entrySet()) {
                if (pair.getKey() != null && pair.getValue() != null) {
                    builder.append(builder.length() == 0 ? "" : "&").append(URLEncoder.encode(pair.getKey()))
                            .append("=")
                            .append(URLEncoder.encode(pair.getValue()));
                }
            }

            Map<String, String> flurryParams = new HashMap<String, String>(params);
            flurryParams.put("device_params", builder.toString());

            checkParams(flurryParams);
            if (sessionCount == 0) {
                // no active session yet: events are flushed in activityStart
                D.d("analytics", "pending push, OK...");
                pending.push(new Pair<>(event, flurryParams));
            } else {
                D.d("analytics", "flurry logEvent, OK...");
                FlurryAgent.logEvent(event, flurryParams);
            }
        }
    }

    /**
     * Free-form variant: the event name is stored as given, no device_id is added, and params must
     * not be null because the HashMap copy constructor would throw.
     */
    public synchronized void sendEvent(String event, Map<String, String> params) {
        Map<String, String> hitParams = new HashMap<String, String>(params);

        hitParams.put("event", event);
        hitParams.putAll(DeviceStat.getDeviceParams(context));

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... prms) {
                store.putHit(hitParams);
                Log.d("Analytics", "executing hit");
                EXECUTOR.execute(new SendAnalyticsDataTask(context));

                return null;
            }
        }.execute();

        sendThirdParty(event, params);
    }

    /**
     * Requires an open session and at most ten params; the third logEvent argument marks the event
     * as timed, to be closed by endTimedEvent with the same name.
     */
    public void startTimedEvent(String event, Map<String, String> params) {
        checkAvailableSessions();
        if (params == null) {
            params = new HashMap<String, String>();
        }
        checkParams(params);
        if (flurryKey != null) {
            FlurryAgent.logEvent(event, params, true);
            D.d("analytics", "flurry logEvent, OK...");
        }
    }

    public void endTimedEvent(String event) {
        if (flurryKey != null) {
            FlurryAgent.endTimedEvent(event);
            D.d("analytics", "flurry endTimedEvent, OK...");
        }
    }

    /**
     * Reports DOWNLOAD only when ValuesUtils.getCallCount returns 1 for the dwnld key; any other
     * count sends nothing.
     */
    public synchronized void sendDownloadIfNeeded(String affiliate, String publisher, String app) {
        int dwnldCount = ValuesUtils.getCallCount("dwnld", context);

        if (dwnldCount == 1) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("aff", affiliate);
            params.put("pub", publisher);
            params.put("app", app);

            sendEvent(Event.DOWNLOAD, params);
        }
    }

    /**
     * Increments the open-session count first, so Flurry events sent from here on go out directly;
     * with a Flurry key it then starts a Flurry session and drains the pending stack.
     */
    public synchronized void activityStart(Activity activity) {
        sessionCount++;

        try {
            // Loading AsyncTask here initialises that class from the thread that calls
            // activityStart.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(flurryKey)) {
            FlurryAgent.onStartSession(activity, flurryKey);
            while (!pending.isEmpty()) {
                Pair<String, Map<String, String>> entry = pending.pop();
                FlurryAgent.logEvent(entry.first, entry.second);
            }
        }
    }

    /**
     * The key is set before starting, so a key given here also opens the Flurry session and drives
     * the pending-event replay.
     */
    public synchronized void activityStart(Activity activity, String flurryKey) {
        setFlurryKey(flurryKey);
        activityStart(activity);
    }

    /**
     * Each stop undoes one start; while the count is nonzero, including negative, Flurry events
     * are sent directly instead of being stacked.
     */
    public synchronized void activityStop(Activity activity) {
        sessionCount--;
        if (sessionCount < 0) {
            new IllegalStateException("Illegal activityStop call. Have you call a activityStart method before?");
        }

        if (!TextUtils.isEmpty(flurryKey)) {
            FlurryAgent.onEndSession(activity);
        }
    }
}
