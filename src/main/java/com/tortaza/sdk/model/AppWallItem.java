package com.tortaza.sdk.model;

import java.io.Serializable;

/**
 * One app-wall entry. Only title, description, icon and link can be read back; AdDrawer shows the
 * first three and passes icon and link to Uri.parse.
 */
public class AppWallItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double payout;
    private final String description;
    private final String title;
    private final String packageName;
    private final String[] screenshots;
    private final String type;
    private final String icon;
    private final String link;

    public AppWallItem(double payout, String description, String title, String packageName,
            String[] screenshots, String type, String icon, String link) {
        this.payout = payout;
        this.description = description;
        this.title = title;
        this.packageName = packageName;
        this.screenshots = screenshots;
        this.type = type;
        this.icon = icon;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getLink() {
        return link;
    }
}
