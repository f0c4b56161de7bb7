package com.tortaza.sdk.model;

import java.util.List;

/**
 * Adds no state to Ad; name and keys go straight to its constructor.
 */
public class InterstitialAd extends Ad {
    private static final long serialVersionUID = 1L;

    public InterstitialAd(String name, List<String> keys) {
        super(name, keys);
    }
}
