// Replacement, written for this plug-in, of the inventory-menu library its menus are written for, on Sponge types.
package com.ralrolix.lib.triumphteam.gui.builder.item;

import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.triumphteam.gui.components.util.Legacy;
import com.ralrolix.lib.triumphteam.gui.guis.GuiAction;
import com.ralrolix.lib.triumphteam.gui.guis.GuiItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.spongepowered.api.data.Key;
import org.spongepowered.api.data.Keys;
import org.spongepowered.api.data.value.Value;
import org.spongepowered.api.event.item.inventory.container.ClickContainerEvent;
import org.spongepowered.api.item.ItemType;
import org.spongepowered.api.item.enchantment.Enchantment;
import org.spongepowered.api.item.enchantment.EnchantmentTypes;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.registry.DefaultedRegistryReference;

// Builds a menu item on a stack of its own; names and lore are relocated components.
public class ItemBuilder {

    // Flag id endings (e.g. "ralrolix:hide_attributes") and the Sponge keys they set.
    private static final Map<String, Key<Value<Boolean>>> HIDE_KEYS = Map.of(
            "hide_attributes", Keys.HIDE_ATTRIBUTES,
            "hide_enchantments", Keys.HIDE_ENCHANTMENTS,
            "hide_miscellaneous", Keys.HIDE_MISCELLANEOUS,
            "hide_unbreakable", Keys.HIDE_UNBREAKABLE,
            "hide_can_destroy", Keys.HIDE_CAN_DESTROY,
            "hide_can_place", Keys.HIDE_CAN_PLACE);

    private final ItemStack stack;

    private ItemBuilder(ItemStack stack) {
        this.stack = stack;
    }

    // Works on a copy: the given stack is left as it is.
    public static ItemBuilder from(ItemStack stack) {
        return new ItemBuilder(stack.copy());
    }

    public static ItemBuilder from(DefaultedRegistryReference<ItemType> type) {
        return new ItemBuilder(ItemStack.of(type.get()));
    }

    // Null leaves the name as it is.
    public ItemBuilder name(Component name) {
        if (name != null) {
            this.stack.offer(Keys.CUSTOM_NAME, Legacy.toSponge(name));
        }
        return this;
    }

    // Replaces the lore with this one line; null leaves the lore as it is.
    public ItemBuilder lore(Component line) {
        if (line != null) {
            this.stack.offer(Keys.LORE, Collections.singletonList(Legacy.toSponge(line)));
        }
        return this;
    }

    // Replaces the lore; null leaves it as it is.
    public ItemBuilder lore(List<Component> lines) {
        if (lines != null) {
            final List<net.kyori.adventure.text.Component> lore = new ArrayList<>();
            for (Component line : lines) {
                lore.add(Legacy.toSponge(line));
            }
            this.stack.offer(Keys.LORE, lore);
        }
        return this;
    }

    // Appends §-coded lines after the lore already there.
    public ItemBuilder addLore(List<String> lines) {
        final List<net.kyori.adventure.text.Component> lore = new ArrayList<>(this.stack.getOrElse(Keys.LORE, Collections.emptyList()));
        for (String line : lines) {
            lore.add(Legacy.toSponge(Legacy.SERIALIZER.deserialize(line)));
        }
        this.stack.offer(Keys.LORE, lore);
        return this;
    }

    // The flags are the plug-in's icon flags, read by their text; other flags and null are ignored.
    public ItemBuilder flags(Collection<?> flags) {
        if (flags == null) {
            return this;
        }
        for (Object flag : flags) {
            final String id = String.valueOf(flag).toLowerCase(Locale.ROOT);
            for (Map.Entry<String, Key<Value<Boolean>>> entry : HIDE_KEYS.entrySet()) {
                if (id.endsWith(entry.getKey())) {
                    this.stack.offer(entry.getValue(), true);
                }
            }
        }
        return this;
    }

    // The glint comes from an enchantment whose line is hidden; false leaves the stack as it is.
    public ItemBuilder glow(boolean glow) {
        if (glow) {
            final List<Enchantment> enchantments = new ArrayList<>(this.stack.getOrElse(Keys.APPLIED_ENCHANTMENTS, Collections.emptyList()));
            enchantments.add(Enchantment.of(EnchantmentTypes.UNBREAKING, 1));
            this.stack.offer(Keys.APPLIED_ENCHANTMENTS, enchantments);
            this.stack.offer(Keys.HIDE_ENCHANTMENTS, true);
        }
        return this;
    }

    public ItemBuilder amount(int amount) {
        this.stack.setQuantity(amount);
        return this;
    }

    public GuiItem asGuiItem() {
        return new GuiItem(this.stack.copy(), null);
    }

    public GuiItem asGuiItem(GuiAction<ClickContainerEvent> action) {
        return new GuiItem(this.stack.copy(), action);
    }
}
