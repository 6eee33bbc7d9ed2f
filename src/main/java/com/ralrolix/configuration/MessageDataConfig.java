package com.ralrolix.configuration;

import com.ralrolix.configuration.serializer.LegacyHexSerializer;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.ComponentLike;
import com.ralrolix.lib.kyori.adventure.text.TextReplacementConfig;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The messages and command descriptions of the message resource. Messages are legacy text with
 * '&' colour codes; each "{name}" is replaced by the parameter of that name.
 */
public class MessageDataConfig {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_\\-]+)\\}");

    private final Map<String, String> descriptions;
    private final Map<String, String> messages;

    public MessageDataConfig(Map<String, String> descriptions, Map<String, String> messages) {
        this.descriptions = descriptions;
        this.messages = messages;
    }

    public Component getMessage(String key) {
        return getMessage(key, Collections.emptyMap());
    }

    /**
     * A component parameter keeps its own style; any other value becomes text in the style around
     * the placeholder. Placeholders without a parameter are left out, and a missing key shows the
     * key itself.
     */
    public Component getMessage(String key, Map<String, ?> params) {
        final String raw = this.messages.get(key);
        if (raw == null) {
            return Component.text(key);
        }
        final Matcher matcher = PLACEHOLDER.matcher(raw);
        final StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(text, params.containsKey(matcher.group(1)) ? "$0" : "");
        }
        matcher.appendTail(text);
        Component message = LegacyHexSerializer.deserialize(text.toString());
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            final Object value = entry.getValue();
            final ComponentLike replacement = value instanceof ComponentLike ? (ComponentLike) value : Component.text(String.valueOf(value));
            message = message.replaceText(TextReplacementConfig.builder()
                    .matchLiteral("{" + entry.getKey() + "}")
                    .replacement(replacement)
                    .build());
        }
        return message;
    }

    public String getDescription(String key) {
        return this.descriptions.getOrDefault(key, key);
    }
}
