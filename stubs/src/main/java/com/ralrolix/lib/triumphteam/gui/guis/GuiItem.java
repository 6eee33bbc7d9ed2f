// Replacement, written for this plug-in, of the inventory-menu library its menus are written for, on Sponge types.
package com.ralrolix.lib.triumphteam.gui.guis;

import org.spongepowered.api.event.item.inventory.container.ClickContainerEvent;
import org.spongepowered.api.item.inventory.ItemStack;

public class GuiItem {

    private final ItemStack itemStack;
    private final GuiAction<ClickContainerEvent> action;

    // A null action: clicks on the item run only the menu's default action.
    public GuiItem(ItemStack itemStack, GuiAction<ClickContainerEvent> action) {
        if (itemStack == null) {
            throw new IllegalArgumentException("A menu item needs an item stack");
        }
        this.itemStack = itemStack;
        this.action = action;
    }

    // The live stack: the menu shows this very stack, so a change to it is shown on the next update().
    public ItemStack getItemStack() {
        return this.itemStack;
    }

    GuiAction<ClickContainerEvent> getAction() {
        return this.action;
    }
}
