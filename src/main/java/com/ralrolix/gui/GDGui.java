package com.ralrolix.gui;

import com.ralrolix.lib.triumphteam.gui.guis.BaseGui;

/**
 * An entry of a player's menu history: the menu and the id it was opened under.
 */
public class GDGui {

    public final BaseGui gui;
    public final String title;

    public GDGui(BaseGui gui, String title) {
        this.gui = gui;
        this.title = title;
    }
}
