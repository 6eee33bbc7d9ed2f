/*
 * Checks the option data builder and the option definition builder directly, without any menu. The
 * first test covers which wildcard context values the built data keeps, that the kept set cannot
 * be modified while the input set is returned as the same instance, and that matching compares
 * context keys only. The second test covers what a definition needs before it builds, the id and
 * name derived from its name, and what reset restores.
 */
package com.ralrolix.permission.option;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.option.OptionData;
import com.ralrolix.api.permission.option.Options;

import java.util.Set;

import org.junit.jupiter.api.Test;

class GDOptionDataTest extends PluginTestBase {

    @Test
    void wildcardContextsAreKeptForTheListedKeysOnlyAndMatchingComparesKeys() {
        // Wildcard values are dropped for the block and item keys but kept for WORLD, server,
        // enchant_data_1 and run_as. The gd_claim value has no wildcard and stays.
        final Set<Context> contexts = Set.of(new Context("block", "minecraft:*"), new Context("item", "a?"), new Context("WORLD", "*"), new Context("server", "a?"),
                new Context("enchant_data_1", "*"), new Context("run_as", "*"), new Context("gd_claim", "abc"));
        final GDOptionData data = (GDOptionData) new GDOptionData.OptionDataBuilder().option(Options.RAID).contexts(contexts).build();
        assertEquals(Set.of(new Context("WORLD", "*"), new Context("server", "a?"), new Context("enchant_data_1", "*"), new Context("run_as", "*"),
                new Context("gd_claim", "abc")), data.getContexts());
        assertSame(contexts, data.getOriginalContexts());
        assertThrows(UnsupportedOperationException.class, () -> data.getContexts().clear());

        final OptionData world = new GDOptionData.OptionDataBuilder().option(Options.RAID).context(new Context("world", "a")).build();
        // The option passed in and the context values are not compared: a world context matches a
        // different world value, but a set without a world key does not match. Data with no
        // contexts matches an empty set.
        assertTrue(world.matches(Options.PLAYER_WEATHER, Set.of(new Context("world", "b"), new Context("server", "x"))));
        assertFalse(world.matches(Options.RAID, Set.of(new Context("server", "a"))));
        assertTrue(new GDOptionData.OptionDataBuilder().option(Options.RAID).build().matches(Options.RAID, Set.of()));
        // A builder with no option cannot build.
        assertThrows(NullPointerException.class, () -> new GDOptionData.OptionDataBuilder().build());
    }

    @Test
    void definitionBuilderNeedsItsTextsAndResetRestoresTheDefaults() {
        final OptionData data = new GDOptionData.OptionDataBuilder().option(Options.RAID).build();
        final GDOptionDefinition.OptionDefinitionBuilder builder = new GDOptionDefinition.OptionDefinitionBuilder();
        // Option data alone is not enough, because the name, group, preset and icon are still
        // unset.
        assertThrows(NullPointerException.class, () -> builder.optionData(data).build());

        final Icon icon = Icon.builder().id("minecraft:stone").build();
        // The name "villager-raid" gives the id "ralrolix:villager-raid" and the translated name
        // "Villager Raid", with each hyphen-separated word capitalised.
        final GDOptionDefinition built = (GDOptionDefinition) builder.name("villager-raid").group("admin").preset("minecraft").defaultValue("true")
                .admin(true).enabled(false).ownerMode(true).icon(icon).context(new Context("world", "a")).subject(RalroLixPlugin.WORLD_USER).build();
        assertEquals("ralrolix:villager-raid", built.getId());
        assertEquals("Villager Raid", built.getTranslatedName());
        assertEquals("true", built.getDefaultValue());
        assertSame(data, built.getOptionData());
        assertTrue(built.isAdmin());
        assertFalse(built.isEnabled());
        assertFalse(built.hasOwnerMode());
        assertSame(RalroLixPlugin.WORLD_USER, built.getSubject());

        // reset returns the builder to empty names, a null default and icon, admin off, enabled
        // on, no contexts and the definition holder as subject. Option data must be supplied
        // again, and without it build throws.
        final GDOptionDefinition reset = (GDOptionDefinition) builder.reset().optionData(data).build();
        assertEquals("", reset.getName());
        assertEquals("", reset.getGroupName());
        assertEquals("", reset.getPresetName());
        assertNull(reset.getDefaultValue());
        assertFalse(reset.isAdmin());
        assertTrue(reset.isEnabled());
        assertNull(reset.getIcon());
        assertTrue(reset.getContexts().isEmpty());
        assertSame(RalroLixPlugin.GD_DEFINITION_HOLDER, reset.getSubject());
        assertThrows(NullPointerException.class, () -> builder.reset().build());
    }
}
