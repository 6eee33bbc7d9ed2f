/*
 * Wiki link settings: the clickable chat message and its hover text, both parsed from '&' codes
 * when the object is created, and the link address.
 */
package com.ralrolix.configuration.category;

import com.ralrolix.configuration.serializer.LegacyHexSerializer;
import com.ralrolix.lib.kyori.adventure.text.Component;

public class WikiCategory {

    public Component message = LegacyHexSerializer.deserialize("&aClick here to open the wiki.");
    public Component hoverMessage = LegacyHexSerializer.deserialize("&7Opens the wiki in your browser.");
    public String url = "https://example.com/wiki";
}
