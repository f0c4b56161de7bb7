/*
 * Immutable record of one stored hit: its id, time, URL and string form, as returned by an
 * AnalyticsStore.
 */
package com.tortaza.sdk.analytics;

public class Hit {

    public final long hitId;
    public final long hitTime;
    public final String hitUrl;
    public final String hitString;

    public Hit(long hitId, long hitTime, String hitUrl, String hitString) {
        this.hitId = hitId;
        this.hitTime = hitTime;
        this.hitUrl = hitUrl;
        this.hitString = hitString;
    }
}
