package com.tortaza.sdk.ads.util;

/**
 * Standard rectangle interface.
 */
public interface Rectangle {
    /**
     * Values should not change after an index sorts them.
     */
    int height();
    int width();
}
