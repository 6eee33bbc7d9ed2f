package com.ralrolix.gui.inventory;

import com.ralrolix.lib.kyori.adventure.text.Component;

import java.util.function.Consumer;

import org.spongepowered.api.service.permission.Subject;

/**
 * What the flag definition menu shows and runs for one definition: the status line, the hover
 * text (shown as the last lore line) and the click action.
 */
public class InventoryFlagData {

    private final Component value;
    private final Component lore;
    private final Consumer<Subject> consumer;

    public InventoryFlagData(Component value, Component lore, Consumer<Subject> consumer) {
        this.value = value;
        this.lore = lore;
        this.consumer = consumer;
    }

    public Component getValue() {
        return this.value;
    }

    public Component getLore() {
        return this.lore;
    }

    public Consumer<Subject> getConsumer() {
        return this.consumer;
    }
}
