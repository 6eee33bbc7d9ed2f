/*
 * Checks the option definition and icon flag registries. The option menu must show every
 * registered definition, each with a gold title and an icon carrying the hide-attributes flag.
 * Each module's lookup accepts its own forms of id. Option ids match regardless of case, with a
 * colon namespace or none, but not with a dot. Icon flag ids accept a colon, a dot or no
 * namespace, but are case-sensitive.
 */
package com.ralrolix.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrolix.PluginTestBase;
import com.ralrolix.api.gui.IconFlag;
import com.ralrolix.api.gui.IconFlags;
import com.ralrolix.api.permission.option.OptionDefinition;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.permission.option.GDOptionDefinition;

import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.data.Keys;
import org.spongepowered.api.item.ItemTypes;
import org.spongepowered.api.item.inventory.Container;

class DefinitionRegistryTest extends PluginTestBase {

    @Test
    void optionMenuShowsTheSixteenRegisteredDefinitionsWithTheirIcons() {
        // Clicks 4, 0 and 0 open the public option list, so every definition's status line is
        // printed in the output.
        final List<String> menu = exec("join Alice op", "tp 20 64 -5", "/gd claim create chunk", "/gd gui", "click 4", "click 0", "click 0");
        final Collection<OptionDefinition> all = OptionDefinitionRegistryModule.getInstance().getAll();
        assertEquals(16, all.size());
        final IconFlag hideAttributes = IconFlagRegistryModule.getInstance().getById("hide_attributes").get();
        for (OptionDefinition definition : all) {
            final GDOptionDefinition option = (GDOptionDefinition) definition;
            assertHas(menu, ": " + option.getTranslatedName() + " | Status: ");
            assertEquals(Component.text(option.getTranslatedName(), NamedTextColor.GOLD), option.getIcon().getTitle());
            // The first item flag of each definition's icon is the same instance the icon flag
            // registry returns for hide_attributes.
            assertSame(hideAttributes, ((GDIcon) option.getIcon()).getItemFlags().get(0));
        }
        final Container open = Sponge.server().player("Alice").get().openInventory().get();
        // Slot 0 of the open option menu holds an elytra.
        assertEquals(ItemTypes.ELYTRA.get(), open.slot(0).get().peek().type());
        // The menu's own icons (here the back icon) carry the registered icon flags.
        assertTrue(open.slot(18).get().peek().get(Keys.HIDE_ATTRIBUTES).get());
    }

    @Test
    void lookupsTakeColonDottedAndBareIdsAsEachModuleSays() {
        final OptionDefinitionRegistryModule options = OptionDefinitionRegistryModule.getInstance();
        final OptionDefinition walk = options.getById("ralrolix:player-walk-speed").get();
        assertSame(walk, options.getById("Player-Walk-Speed").get());
        assertSame(walk, options.getById("RALROLIX:PLAYER-WALK-SPEED").get());
        // A dotted namespace is rejected for options, unlike for icon flags below, and a null id
        // gives an empty result instead of throwing.
        assertFalse(options.getById("ralrolix.player-walk-speed").isPresent());
        assertFalse(options.getById(null).isPresent());

        final IconFlagRegistryModule flags = IconFlagRegistryModule.getInstance();
        assertSame(IconFlags.HIDE_ENCHANTMENTS, flags.getById("ralrolix:hide_enchantments").get());
        assertSame(IconFlags.HIDE_ENCHANTMENTS, flags.getById("ralrolix.hide_enchantments").get());
        assertSame(IconFlags.HIDE_ENCHANTMENTS, flags.getById("hide_enchantments").get());
        // Icon flag lookup is case-sensitive, so the upper-case id finds nothing.
        assertFalse(flags.getById("HIDE_ENCHANTMENTS").isPresent());
    }
}
