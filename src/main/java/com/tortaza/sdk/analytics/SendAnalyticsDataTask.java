package com.tortaza.sdk.analytics;

import android.content.Context;

import com.tortaza.sdk.ads.util.D;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * One upload pass: each stored hit, oldest first, is deleted once the server answers it with 2xx.
 * Other answers keep the hit; a network failure ends the pass and keeps the rest for the next one.
 */
public class SendAnalyticsDataTask implements Runnable {

    private static final int TIMEOUT = 10000;

    private final AnalyticsStore store;

    public SendAnalyticsDataTask(Context context) {
        this.store = PersistentAnalyticsStore.get(context);
    }

    @Override
    public void run() {
        try {
            for (Hit hit : store.getHits()) {
                if (send(hit)) {
                    store.deleteHits(Collections.singletonList(hit));
                }
            }
        } catch (IOException e) {
            D.w("Analytics", "Hits kept for the next upload", e);
        }
    }

    private static boolean send(Hit hit) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(hit.hitUrl + "?" + hit.hitString).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            return connection.getResponseCode() / 100 == 2;
        } finally {
            connection.disconnect();
        }
    }
}
