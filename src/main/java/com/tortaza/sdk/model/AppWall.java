package com.tortaza.sdk.model;

import java.io.Serializable;
import java.util.List;

/**
 * An app wall answer: the incent flag, a title and its items. The items list is kept as given, not
 * copied, and must itself be serializable for this object to serialize.
 */
public class AppWall implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean incent;
    private final String title;
    private final List<AppWallItem> items;

    public AppWall(boolean incent, String title, List<AppWallItem> items) {
        this.incent = incent;
        this.title = title;
        this.items = items;
    }

    public List<AppWallItem> getItems() {
        return items;
    }
}
