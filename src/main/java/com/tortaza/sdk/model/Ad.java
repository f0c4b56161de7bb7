package com.tortaza.sdk.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One network of the options' list: its name and its registration keys (reg1..regN, in order).
 */
public class Ad implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<String> keys;

    public Ad(String name, List<String> keys) {
        this.name = name;
        // The keys are copied, so later changes to the caller's list do not reach this ad, and
        // null becomes an empty list.
        this.keys = keys == null ? new ArrayList<String>() : new ArrayList<String>(keys);
    }

    public String getName() {
        return name;
    }

    public List<String> getKeys() {
        return keys;
    }

    /**
     * Keys must match in order: ["a", "b"] does not equal ["b", "a"].
     */
    public boolean equalsByNameAndKey(Ad other) {
        return other != null && (name == null ? other.name == null : name.equals(other.name))
                && keys.equals(other.keys);
    }
}
