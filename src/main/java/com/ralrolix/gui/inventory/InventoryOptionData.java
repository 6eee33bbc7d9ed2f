package com.ralrolix.gui.inventory;

import com.ralrolix.lib.kyori.adventure.text.Component;

import java.util.List;
import java.util.function.Consumer;

import org.spongepowered.api.service.permission.Subject;

/**
 * What the option definition menu shows and runs for one definition: the stored value the
 * click steps from, the status line, the click hints and the default click action.
 */
public class InventoryOptionData {

    private final String currentValue;
    private final Component value;
    private final List<Component> lore;
    private final Consumer<Subject> consumer;

    public InventoryOptionData(String currentValue, Component value, List<Component> lore, Consumer<Subject> consumer) {
        this.currentValue = currentValue;
        this.value = value;
        this.lore = lore;
        this.consumer = consumer;
    }

    public String getCurrentValue() {
        return this.currentValue;
    }

    public Component getValue() {
        return this.value;
    }

    public List<Component> getLore() {
        return this.lore;
    }

    public Consumer<Subject> getConsumer() {
        return this.consumer;
    }
}
