/*
 * Supplies menu icons keyed first by menu name, then by icon key within that menu. The full set of
 * maps is built on the first getIconMap call and kept in iconMaps; serverIcon and serverCommand
 * are plain settings read through their getters. Every default icon goes through icon(), which
 * adds the "minecraft:" namespace to the item id and turns '&'-coded text into components with
 * italics switched off.
 */
package com.ralrolix.configuration.category;

import com.ralrolix.api.gui.Icon;
import com.ralrolix.configuration.serializer.LegacyHexSerializer;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Icons of the inventory menus, by menu name and key. The defaults are built on first use, since
 * icons need the API registry.
 */
public class InventoryGuiCategory {

    // The optional icon at the bottom right of the main menu and the command its click runs.
    public Icon serverIcon = null;
    public String serverCommand = null;

    /**
     * Null until the first getIconMap call; only that method assigns it, and only with
     * createDefaultIconMaps.
     */
    private Map<String, Map<String, Icon>> iconMaps;

    /**
     * Synchronized so that two threads reaching the first call together cannot both see null and
     * build separate map sets. An unknown menu name gives an empty map, so a following get(key)
     * returns null instead of throwing; a known menu with an unknown key also gives null.
     */
    public synchronized Map<String, Icon> getIconMap(String name) {
        if (this.iconMaps == null) {
            this.iconMaps = createDefaultIconMaps();
        }
        return this.iconMaps.getOrDefault(name, Collections.emptyMap());
    }

    public Icon getServerIcon() {
        return this.serverIcon;
    }

    public String getServerCommand() {
        return this.serverCommand;
    }

    /**
     * Each inner map is a LinkedHashMap, so iteration follows the order of the put calls below;
     * the outer map is only looked up by name. Menu names do not always match their icon keys: the
     * player info icons are under "playerinfo", and the snapshot icons are under "claimsnapshot".
     */
    private static Map<String, Map<String, Icon>> createDefaultIconMaps() {
        final Map<String, Map<String, Icon>> maps = new HashMap<>();
        final Map<String, Icon> main = new LinkedHashMap<>();
        main.put("claim", icon("golden_shovel", "&aClaim", "&7Manage the claim you stand in"));
        main.put("command", icon("command_block", "&6Commands", "&7Lists the commands you can use"));
        main.put("flag", icon("white_banner", "&dFlags", "&7Allow or deny actions in this claim"));
        main.put("option", icon("comparator", "&bOptions", "&7Change the options of this claim"));
        main.put("player", icon("player_head", "&ePlayer", "&7Your claim blocks, limits and trust"));
        main.put("wiki", icon("beacon", "&fWiki", "&7Get a link to the wiki"));
        maps.put("main", main);

        final Map<String, Icon> common = new LinkedHashMap<>();
        // A null lore means the builder's lore is never set for that icon.
        common.put("current", icon("paper", "&fCurrent page", null));
        common.put("add", icon("lime_dye", "&aAdd", null));
        common.put("back", icon("arrow", "&cBack", "&7Return to the previous menu"));
        common.put("previous", icon("arrow", "&ePrevious page", null));
        common.put("next", icon("arrow", "&eNext page", null));
        common.put("confirm_accept", icon("green_wool", "&aConfirm", null));
        common.put("confirm_cancel", icon("red_wool", "&cCancel", null));
        maps.put("common", common);

        final Map<String, Icon> claim = new LinkedHashMap<>();
        claim.put("abandon", icon("barrier", "&cAbandon", "&7Abandon this claim"));
        claim.put("create", icon("grass_block", "&aCreate", "&7Claim the chunk you stand in"));
        claim.put("claimgroup", icon("chest", "&6Claim groups", "&7Join or leave a claim group"));
        claim.put("info", icon("book", "&bClaim info", "&7Name, type, owner and greeting"));
        claim.put("list", icon("filled_map", "&eClaim list", "&7The claims you own"));
        claim.put("snapshot", icon("structure_block", "&dSnapshots", "&7Save and restore claim snapshots"));
        claim.put("debug", icon("end_crystal", "&cDebug", "&7Record permission checks in this claim"));
        maps.put("claim", claim);

        final Map<String, Icon> command = new LinkedHashMap<>();
        command.put("listing", icon("paper", "&fCommand", null));
        maps.put("command", command);

        final Map<String, Icon> playerInfo = new LinkedHashMap<>();
        playerInfo.put("info", icon("book", "&bPlayer info", null));
        playerInfo.put("trust", icon("player_head", "&aTrusted players", "&7Who is trusted in this claim"));
        maps.put("playerinfo", playerInfo);

        final Map<String, Icon> snapshot = new LinkedHashMap<>();
        snapshot.put("admin", icon("enchanted_golden_apple", "&cAdmin snapshots", null));
        snapshot.put("user", icon("apple", "&dUser snapshots", null));
        snapshot.put("claim", icon("grass_block", "&bClaim snapshots", null));
        snapshot.put("public", icon("golden_apple", "&aPublic snapshots", null));
        snapshot.put("listing", icon("paper", "&eSnapshot", null));
        maps.put("claimsnapshot", snapshot);

        final Map<String, Icon> flag = new LinkedHashMap<>();
        flag.put("public", icon("oak_door", "&aPublic", "&7Flags for everyone"));
        flag.put("owner", icon("player_head", "&6Owner", "&7Flags for the claim owner"));
        flag.put("accessor", icon("lever", "&eAccessor", "&7Flags for accessor trust"));
        flag.put("container", icon("chest", "&dContainer", "&7Flags for container trust"));
        flag.put("builder", icon("diamond_pickaxe", "&bBuilder", "&7Flags for builder trust"));
        flag.put("manager", icon("anvil", "&cManager", "&7Flags for manager trust"));
        maps.put("flag", flag);

        final Map<String, Icon> option = new LinkedHashMap<>();
        option.put("public", icon("oak_door", "&aPublic", "&7Options for everyone"));
        option.put("owner", icon("player_head", "&6Owner", "&7Options for the claim owner"));
        maps.put("option", option);
        return maps;
    }

    /**
     * The id is namespaced here, so "golden_shovel" becomes "minecraft:golden_shovel"; the lore
     * call is skipped when lore is null.
     */
    private static Icon icon(String id, String title, String lore) {
        final Icon.Builder builder = Icon.builder()
                .id("minecraft:" + id)
                .title(text(title));
        if (lore != null) {
            builder.lore(text(lore));
        }
        return builder.build();
    }

    // Item names and lore show in italics unless told otherwise.
    private static Component text(String legacy) {
        // "&aClaim" becomes the text "Claim" in green, with italic set to false explicitly and not
        // merely left unset.
        return LegacyHexSerializer.deserialize(legacy).decoration(TextDecoration.ITALIC, false);
    }
}
