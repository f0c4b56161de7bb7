package com.symerex.minecraft.models;

import com.symerex.minecraft.utils.CtgViewFactory;

/**
 * One row of the content screen. The value is the text itself, a drawable name, an asset path or
 * a link, depending on the type.
 */
public class CtgContent {

    private CtgViewFactory.ContentType type;
    private String name;
    private String value;

    public CtgContent(CtgViewFactory.ContentType type, String name, String value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public CtgViewFactory.ContentType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
