package com.ralrolix.configuration.serializer;

import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.TextComponent;
import com.ralrolix.lib.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Legacy text with '&' colour codes. Hex colours are read as "&#rrggbb" or "&x&r&r&g&g&b&b" and
 * written in the second form, which ChatColor.translateAlternateColorCodes turns into section-sign
 * codes.
 */
public class LegacyHexSerializer {

    private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .extractUrls()
            .build();

    public static TextComponent deserialize(String text) {
        return SERIALIZER.deserialize(text);
    }

    public static String serialize(Component component) {
        return SERIALIZER.serialize(component);
    }
}
