package com.symerex.minecraft.models;

import java.util.List;

/**
 * One entry of a tab's list: the row shown on the tab page and the contents behind it.
 */
public class CtgItems {

    private String title;
    private String description;
    /**
     * Name of a drawable of this app.
     */
    private String icon;
    private List<CtgContent> arrayContent;

    public CtgItems(String title, String description, String icon, List<CtgContent> arrayContent) {
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.arrayContent = arrayContent;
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

    public List<CtgContent> getArrayContent() {
        return arrayContent;
    }
}
