// Replacement, written for this plug-in, of the inventory-menu library its menus are written for, on Sponge types.
package com.ralrolix.lib.triumphteam.gui.guis;

// What a menu runs on a click (the Sponge ClickContainerEvent) or when it opens or closes (the player).
@FunctionalInterface
public interface GuiAction<T> {

    void execute(T event);
}
