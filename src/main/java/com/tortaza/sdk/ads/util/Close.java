package com.tortaza.sdk.ads.util;

import org.apache.http.HttpEntity;

import java.io.Closeable;
import java.io.IOException;

public class Close {

    /**
     * Null is ignored and a close failure is only logged.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                D.w("Close", "close failed", e);
            }
        }
    }

    /**
     * Reads the rest of the entity's content so its connection can be reused; null is ignored.
     */
    public static void safeConsume(HttpEntity entity) {
        if (entity != null) {
            try {
                entity.consumeContent();
            } catch (IOException e) {
                D.w("Close", "consume failed", e);
            }
        }
    }
}
