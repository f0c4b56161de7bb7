/*
 * Queue of analytics hits: add from a parameter map, list, delete sent ones.
 */
package com.tortaza.sdk.analytics;

import java.util.List;
import java.util.Map;

public interface AnalyticsStore {

    public void putHit(Map<String, String> values);

    public List<Hit> getHits();

    public void deleteHits(List<Hit> hitsList);
}
