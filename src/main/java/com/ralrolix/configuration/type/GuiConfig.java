/*
 * Menu settings in three parts: inventory menu icons, chat capture and the wiki link, each created
 * with its own default values.
 */
package com.ralrolix.configuration.type;

import com.ralrolix.configuration.category.ChatCategory;
import com.ralrolix.configuration.category.InventoryGuiCategory;
import com.ralrolix.configuration.category.WikiCategory;

public class GuiConfig {

    public InventoryGuiCategory inventory = new InventoryGuiCategory();
    public ChatCategory chat = new ChatCategory();
    public WikiCategory wiki = new WikiCategory();
}
