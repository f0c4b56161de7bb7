/*
 * Holds a tab's name and its item list. The list is stored and returned by reference, and the
 * indexed getter and size() delegate to it, so both throw if the list is null.
 */
package com.symerex.minecraft.models;

import java.util.ArrayList;
import java.util.List;

public class CtgTab {

    private List<CtgItems> items;
    private String name;

    public CtgTab(String name, List<CtgItems> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CtgItems> getItems() {
        return items;
    }

    public void setItems(ArrayList<CtgItems> items) {
        this.items = items;
    }

    public CtgItems getItems(int i) {
        return items.get(i);
    }

    public int size() {
        return items.size();
    }
}
