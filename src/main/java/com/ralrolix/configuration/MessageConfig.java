/*
 * Loads the message resource from the classpath into a MessageDataConfig held in a static field. A
 * missing resource or a read error becomes an IllegalStateException.
 */
package com.ralrolix.configuration;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.hocon.HoconConfigurationLoader;

/**
 * Reads the English message resource (HOCON, sections "descriptions" and "messages") once, when
 * the class is first used.
 */
public class MessageConfig {

    /**
     * Runs during class initialisation, so a load failure surfaces as an
     * ExceptionInInitializerError on the first use of the class.
     */
    public static final MessageDataConfig MESSAGE_DATA = load("/lang/messages.conf");

    private static MessageDataConfig load(String resource) {
        final URL url = MessageConfig.class.getResource(resource);
        if (url == null) {
            throw new IllegalStateException("Missing message resource " + resource);
        }
        try {
            final ConfigurationNode root = HoconConfigurationLoader.builder().url(url).build().load();
            return new MessageDataConfig(readSection(root.node("descriptions")), readSection(root.node("messages")));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read message resource " + resource, e);
        }
    }

    private static Map<String, String> readSection(ConfigurationNode section) {
        final Map<String, String> values = new LinkedHashMap<>();
        // Keys are turned into strings and kept in file order by the LinkedHashMap; a child with
        // no value is stored as an empty string.
        for (Map.Entry<Object, ? extends ConfigurationNode> entry : section.childrenMap().entrySet()) {
            values.put(String.valueOf(entry.getKey()), entry.getValue().getString(""));
        }
        return values;
    }
}
