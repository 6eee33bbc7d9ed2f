// Replacement, written for this plug-in, of the inventory-menu library its menus are written for, on Sponge types.
package com.ralrolix.lib.triumphteam.gui.guis;

import com.ralrolix.lib.kyori.adventure.text.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Items set by row and column show on every page; added items fill the other slots, a page at a time.
public class PaginatedGui extends BaseGui {

    // 0: as many as the slots left free by setItem.
    private final int pageSize;
    // Guarded by this, as is pageNum.
    private final List<GuiItem> pageItems = new ArrayList<>();
    private int pageNum = 1;

    PaginatedGui(int rows, int pageSize, Component title, boolean interactionsDisabled) {
        super(rows, title, interactionsDisabled);
        this.pageSize = pageSize;
    }

    // Shown on the next draw (open, page change or update).
    @Override
    public synchronized void addItem(GuiItem item) {
        requireItem(item);
        this.pageItems.add(item);
    }

    public synchronized int getCurrentPageNum() {
        return this.pageNum;
    }

    // The page previous() goes to: this one on the first page.
    public synchronized int getPrevPageNum() {
        return this.pageNum > 1 ? this.pageNum - 1 : this.pageNum;
    }

    // The page next() goes to: this one on the last page.
    public synchronized int getNextPageNum() {
        return this.pageNum < this.pageCount() ? this.pageNum + 1 : this.pageNum;
    }

    // Both redraw the inventory when the page changes; update() shows it again to the viewers.
    public synchronized boolean next() {
        if (this.pageNum >= this.pageCount()) {
            return false;
        }
        this.pageNum++;
        this.redraw();
        return true;
    }

    public synchronized boolean previous() {
        if (this.pageNum <= 1) {
            return false;
        }
        this.pageNum--;
        this.redraw();
        return true;
    }

    @Override
    Map<Integer, GuiItem> layout() {
        final Map<Integer, GuiItem> layout = new HashMap<>(this.slotItems);
        final List<Integer> freeSlots = this.freeSlots();
        final int size = this.effectivePageSize(freeSlots.size());
        final int first = (this.pageNum - 1) * size;
        for (int i = 0; i < size && i < freeSlots.size() && first + i < this.pageItems.size(); i++) {
            layout.put(freeSlots.get(i), this.pageItems.get(first + i));
        }
        return layout;
    }

    private List<Integer> freeSlots() {
        final List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < this.capacity(); slot++) {
            if (!this.slotItems.containsKey(slot)) {
                slots.add(slot);
            }
        }
        return slots;
    }

    private int effectivePageSize(int freeSlots) {
        return this.pageSize > 0 ? this.pageSize : freeSlots;
    }

    private int pageCount() {
        final int size = this.effectivePageSize(this.freeSlots().size());
        if (size == 0 || this.pageItems.isEmpty()) {
            return 1;
        }
        return (this.pageItems.size() + size - 1) / size;
    }
}
