package com.ralrolix.api.gui;

import com.ralrolix.api.RalroLix;
import com.ralrolix.lib.kyori.adventure.text.Component;

/**
 * A menu item: its item id, title, lore and looks.
 */
public interface Icon {

    static Builder builder() {
        return RalroLix.getRegistry().createBuilder(Builder.class);
    }

    /**
     * "name" or "namespace:name", optionally followed by ":meta".
     */
    String getId();

    Component getTitle();

    /**
     * Null when the icon has no lore.
     */
    Component getLore();

    boolean isEnchanted();

    int getQuantity();

    /**
     * The meta part of the id, or null.
     */
    String getMeta();

    interface Builder {

        Builder id(String id);

        Builder title(Component title);

        Builder lore(Component lore);

        Builder enchanted(boolean enchanted);

        Builder quantity(int quantity);

        Icon build();
    }
}
