// Replacement, written for this plug-in, of the command framework its commands are written for.
package com.ralrolix.lib.aikar.commands;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

// The %key values that @CommandAlias and @Description texts are filled from.
public class CommandReplacements {

    // Longest key first, so that a key which begins another key never cuts that one short.
    private final Map<String, String> replacements = new TreeMap<>(
            Comparator.comparingInt(String::length).reversed().thenComparing(Comparator.naturalOrder()));
    private final SpongeCommandManager manager;

    CommandReplacements(SpongeCommandManager manager) {
        this.manager = manager;
    }

    // The key is given without its leading %.
    public void addReplacement(String key, String value) {
        final String name = key.startsWith("%") ? key.substring(1) : key;
        synchronized (this) {
            this.replacements.put(name, value);
        }
        // Root aliases may have changed.
        this.manager.invalidateRoots();
    }

    synchronized String replace(String text) {
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        String result = text;
        for (Map.Entry<String, String> entry : this.replacements.entrySet()) {
            result = result.replace("%" + entry.getKey(), entry.getValue());
        }
        return result;
    }
}
