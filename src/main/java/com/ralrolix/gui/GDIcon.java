/*
 * A menu icon, built through the nested IconBuilder, which collects id, title, lore, glow and
 * quantity and passes itself to the private constructor. The constructor copies those values into
 * final fields and builds the item flag list once. getItemFlags returns a read-only view of that
 * list; menu code casts an Icon to GDIcon to hand these flags to the item builder.
 */
package com.ralrolix.gui;

import com.google.common.base.Preconditions;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.gui.IconFlag;
import com.ralrolix.api.gui.IconFlags;
import com.ralrolix.lib.kyori.adventure.text.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A menu icon. Its item hides attribute lines (menu items are not for use), and enchantment
 * lines when it glows.
 */
public class GDIcon implements Icon {

    private final String id;
    private final Component title;
    private final Component lore;
    private final boolean enchanted;
    private final int quantity;
    private final List<IconFlag> itemFlags = new ArrayList<>();

    private GDIcon(IconBuilder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.lore = builder.lore;
        this.enchanted = builder.enchanted;
        this.quantity = builder.quantity;
        // The flag list is settled here: one flag, or two when the icon is enchanted.
        this.itemFlags.add(IconFlags.HIDE_ATTRIBUTES);
        if (this.enchanted) {
            this.itemFlags.add(IconFlags.HIDE_ENCHANTMENTS);
        }
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public Component getTitle() {
        return this.title;
    }

    @Override
    public Component getLore() {
        return this.lore;
    }

    @Override
    public boolean isEnchanted() {
        return this.enchanted;
    }

    @Override
    public int getQuantity() {
        return this.quantity;
    }

    /**
     * The third part of an id such as "minecraft:wool:14", or null.
     */
    @Override
    public String getMeta() {
        // Splits on every colon: "minecraft:stone" has two parts and gives null, and any parts
        // after the third are ignored.
        final String[] parts = this.id.split(":");
        return parts.length > 2 ? parts[2] : null;
    }

    public List<IconFlag> getItemFlags() {
        return Collections.unmodifiableList(this.itemFlags);
    }

    public static class IconBuilder implements Icon.Builder {

        private String id;
        /**
         * Title defaults to an empty component, lore to null and quantity to 1, so only the id
         * must be set before build.
         */
        private Component title = Component.empty();
        private Component lore;
        private boolean enchanted;
        private int quantity = 1;

        @Override
        public IconBuilder id(String id) {
            this.id = id;
            return this;
        }

        @Override
        public IconBuilder title(Component title) {
            this.title = title;
            return this;
        }

        @Override
        public IconBuilder lore(Component lore) {
            this.lore = lore;
            return this;
        }

        @Override
        public IconBuilder enchanted(boolean enchanted) {
            this.enchanted = enchanted;
            return this;
        }

        @Override
        public IconBuilder quantity(int quantity) {
            this.quantity = quantity;
            return this;
        }

        @Override
        public Icon build() {
            // Throws a NullPointerException with this message when id was never set; title and
            // lore are not checked.
            Preconditions.checkNotNull(this.id, "An icon needs an item id");
            return new GDIcon(this);
        }
    }
}
