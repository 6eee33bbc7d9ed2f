/*
 * Chat message settings; the prefix is parsed from '&' codes into a component once.
 */
package com.ralrolix.configuration.category;

import com.ralrolix.configuration.serializer.LegacyHexSerializer;
import com.ralrolix.lib.kyori.adventure.text.Component;

public class MessageCategory {

    public Component gdPrefix = LegacyHexSerializer.deserialize("&f[&bClaims&f] ");
}
