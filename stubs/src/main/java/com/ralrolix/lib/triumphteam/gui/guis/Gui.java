// Replacement, written for this plug-in, of the inventory-menu library its menus are written for, on Sponge types.
package com.ralrolix.lib.triumphteam.gui.guis;

import com.ralrolix.lib.kyori.adventure.text.Component;

import java.util.HashMap;
import java.util.Map;

// A one-page menu: every item keeps its slot.
public class Gui extends BaseGui {

    Gui(int rows, Component title, boolean interactionsDisabled) {
        super(rows, title, interactionsDisabled);
    }

    public static SimpleBuilder gui() {
        return new SimpleBuilder();
    }

    public static PaginatedBuilder paginated() {
        return new PaginatedBuilder();
    }

    // Into the first free slot; a full menu leaves the item out.
    @Override
    public void addItem(GuiItem item) {
        requireItem(item);
        synchronized (this) {
            for (int slot = 0; slot < this.capacity(); slot++) {
                if (!this.slotItems.containsKey(slot)) {
                    this.slotItems.put(slot, item);
                    return;
                }
            }
        }
    }

    @Override
    Map<Integer, GuiItem> layout() {
        return new HashMap<>(this.slotItems);
    }

    // Self-typed, so the steps chain in any order. Defaults: 1 row, empty title, interactions allowed.
    public abstract static class Builder<G extends BaseGui, B extends Builder<G, B>> {

        Component title = Component.empty();
        int rows = 1;
        boolean interactionsDisabled;

        public B title(Component title) {
            this.title = title == null ? Component.empty() : title;
            return this.self();
        }

        public B rows(int rows) {
            if (rows < 1 || rows > 6) {
                throw new IllegalArgumentException("A menu has 1 to 6 rows, not " + rows);
            }
            this.rows = rows;
            return this.self();
        }

        // Every click in the menu is cancelled: nothing can be taken, placed or moved.
        public B disableAllInteractions() {
            this.interactionsDisabled = true;
            return this.self();
        }

        public abstract G create();

        abstract B self();
    }

    public static final class SimpleBuilder extends Builder<Gui, SimpleBuilder> {

        @Override
        public Gui create() {
            return new Gui(this.rows, this.title, this.interactionsDisabled);
        }

        @Override
        SimpleBuilder self() {
            return this;
        }
    }

    public static final class PaginatedBuilder extends Builder<PaginatedGui, PaginatedBuilder> {

        // 0: as many as the slots left free by setItem.
        private int pageSize;

        public PaginatedBuilder pageSize(int pageSize) {
            if (pageSize < 1) {
                throw new IllegalArgumentException("A page holds at least 1 item, not " + pageSize);
            }
            this.pageSize = pageSize;
            return this;
        }

        @Override
        public PaginatedGui create() {
            return new PaginatedGui(this.rows, this.pageSize, this.title, this.interactionsDisabled);
        }

        @Override
        PaginatedBuilder self() {
            return this;
        }
    }
}
