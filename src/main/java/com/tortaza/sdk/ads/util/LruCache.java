package com.tortaza.sdk.ads.util;

/**
 * The platform's cache under the SDK's name.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }
}
