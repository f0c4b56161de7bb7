/*
 * Process-wide facade over EventTracker that lets callers send events and report activity
 * lifecycle without failing when the tracker cannot be created. get lazily builds the single
 * instance, and every other method does nothing when construction left the service null.
 */
package com.tortaza.sdk.ads.util;

import android.app.Activity;
import android.content.Context;

import com.tortaza.sdk.analytics.EventTracker;

import java.util.Map;

public class Tracking {

    private static final String TAG = "Tracking";

    private static Tracking instance;

    /**
     * Held as Object and cast at each use; stays null if EventTracker.getInstance threw, which
     * gates every method below.
     */
    private Object trackService;

    public synchronized static Tracking get(Context context) {
        if (instance == null) {
            instance = new Tracking(context);
        }
        return instance;
    }

    private Tracking(Context context) {
        // Throwable is caught, so even an error such as a missing class leaves this instance
        // usable but inert.
        try {
            trackService = EventTracker.getInstance(context);
        } catch (Throwable e) {
            D.d(TAG, "No track service found");
        }
    }

    public void sendEvent(EventType eventType, Map<String, String> params) {
        if (trackService != null) {
            EventTracker.Event event = null;
            // Each of the four local types maps to the tracker enum constant of the same name.
            switch (eventType) {
                case CLICK:
                    event = EventTracker.Event.CLICK;
                    break;
                case IMPRESSION:
                    event = EventTracker.Event.IMPRESSION;
                    break;
                case ADPATH_CONV:
                    event = EventTracker.Event.ADPATH_CONV;
                    break;
                case TARGET_URL:
                    event = EventTracker.Event.TARGET_URL;
                    break;
            }
            ((EventTracker) trackService).sendEvent(event, params);
        }
    }

    public void sendEvent(String eventType, Map<String, String> params) {
        if (trackService != null) {
            ((EventTracker) trackService).sendEvent(eventType, params);
        }
    }

    public void activityStart(Activity activity) {
        if (trackService != null) {
            ((EventTracker) trackService).activityStart(activity);
        }
    }

    public void activityStop(Activity activity) {
        if (trackService != null) {
            ((EventTracker) trackService).activityStop(activity);
        }
    }

    public enum EventType {
        CLICK, IMPRESSION, ADPATH_CONV, TARGET_URL
    }
}
