/*
 * Keeps a preset's display texts in one inner data object, reached through getData, so all callers
 * read and write the same maps. minecraft() fills that object with the names and gray descriptions
 * of the "admin" and "user" groups. Lookups do not return null for an unknown key: group names and
 * definition names fall back to a title-cased form of the id, and descriptions fall back to an
 * empty component.
 */
package com.ralrolix.configuration;

import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextColor;

import java.util.HashMap;
import java.util.Map;

/**
 * The language texts of a preset: the names and descriptions of its groups, and the names of
 * its definitions, which are their ids in words: "player-deny-flight" is "Player Deny Flight".
 */
public class PresetDescriptionConfig {

    private final PresetDescriptionData data = new PresetDescriptionData();

    /**
     * English texts of the "minecraft" preset.
     */
    public static PresetDescriptionConfig minecraft() {
        final PresetDescriptionConfig config = new PresetDescriptionConfig();
        config.data.groupNames.put("admin", "Admin");
        config.data.groupDescriptions.put("admin", Component.text("Definitions only administrators may change.", NamedTextColor.GRAY));
        config.data.groupNames.put("user", "User");
        config.data.groupDescriptions.put("user", Component.text("Definitions claim owners may change in their claims.", NamedTextColor.GRAY));
        return config;
    }

    public PresetDescriptionData getData() {
        return this.data;
    }

    public static class PresetDescriptionData {

        private final Map<String, String> groupNames = new HashMap<>();
        private final Map<String, Component> groupDescriptions = new HashMap<>();

        public String getGroupName(String group) {
            // getOrDefault evaluates its default before the lookup, so toTitle runs even when a
            // stored name exists; an unknown "claim-group" comes back as "Claim Group".
            return this.groupNames.getOrDefault(group, toTitle(group));
        }

        public Component getGroupDescription(String group) {
            return this.groupDescriptions.getOrDefault(group, Component.empty());
        }

        /**
         * Definition names have no stored table, so they are always derived from the id.
         */
        public String getTranslatedName(String name) {
            return toTitle(name);
        }

        public Component getTranslatedFlagNameTitle(String name, TextColor color) {
            return Component.text(this.getTranslatedName(name), color);
        }

        private static String toTitle(String id) {
            final StringBuilder title = new StringBuilder();
            // Doubled, leading or trailing separators make empty pieces (for "-a--b", the pieces
            // are "", "a", "", "b"), and these are skipped so words get single spaces: "A B". Only
            // the first letter of each word is changed, so "player_UUID" gives "Player UUID".
            for (String word : id.split("[-_ ]")) {
                if (!word.isEmpty()) {
                    title.append(title.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
            }
            return title.toString();
        }
    }
}
