package com.ralrolix.gui;

import com.ralrolix.api.gui.IconFlag;

public class GDIconFlag implements IconFlag {

    private final String id;
    private final String name;

    public GDIconFlag(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The id, which the menu library maps to the item's hide keys.
     */
    @Override
    public String toString() {
        return this.id;
    }
}
