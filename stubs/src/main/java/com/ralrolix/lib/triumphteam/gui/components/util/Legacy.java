// Replacement, written for this plug-in, of the inventory-menu library its menus are written for, on Sponge types.
package com.ralrolix.lib.triumphteam.gui.components.util;

import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import com.ralrolix.lib.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class Legacy {

    // Section-sign (§) colour codes.
    public static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.legacySection();

    // The relocated Adventure and Sponge's own are unrelated classes of the same version, so a
    // component crosses as Gson JSON. Null gives an empty component.
    public static net.kyori.adventure.text.Component toSponge(Component component) {
        if (component == null) {
            return net.kyori.adventure.text.Component.empty();
        }
        final String json = GsonComponentSerializer.gson().serialize(component);
        return net.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson().deserialize(json);
    }
}
