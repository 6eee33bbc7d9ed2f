package com.ralrolix.registry;

import com.google.common.base.Preconditions;
import com.ralrolix.api.gui.IconFlag;
import com.ralrolix.api.gui.IconFlags;
import com.ralrolix.api.registry.CatalogRegistryModule;
import com.ralrolix.gui.GDIconFlag;
import com.ralrolix.util.RegistryHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Keeps one shared map of icon flags, keyed by id, for lookups by full or bare id.
 */
public class IconFlagRegistryModule implements CatalogRegistryModule<IconFlag> {

    private static IconFlagRegistryModule instance = new IconFlagRegistryModule();
    
    private final Map<String, IconFlag> registryMap = new HashMap<>();

    public static IconFlagRegistryModule getInstance() {
        return instance;
    }
    
    @Override
    public Optional<IconFlag> getById(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // Accepts a dotted prefix such as "ralrolix.hide_attributes" by turning it into the
        // colon form. The id is not lowercased here, so it must already match the lowercase keys.
        if (id.contains("ralrolix.")) {
            id = id.replace("ralrolix.", "ralrolix:");
        }
        // A bare name with no namespace, such as "hide_attributes", gets the "ralrolix:"
        // namespace.
        if (!id.contains(":")) {
            id = "ralrolix:" + id;
        }
        return Optional.ofNullable(this.registryMap.get(Preconditions.checkNotNull(id)));
    }
    
    @Override
    public Collection<IconFlag> getAll() {
        return this.registryMap.values();
    }

    @Override
    public void registerDefaults() {
        IconFlags.HIDE_ATTRIBUTES.getClass();
        RegistryHelper.mapFields(IconFlags.class, input -> {
            // Field names are lowercased, so a field HIDE_ATTRIBUTES gets the id
            // "ralrolix:hide_attributes".
            final String name = input.toLowerCase();
            final String id = "ralrolix:" + name;
            final IconFlag type = new GDIconFlag(id, name);
            this.registryMap.put(id, type);
            return type;
        });
        IconFlags.HIDE_ATTRIBUTES.getClass();
    }

    @Override
    public void registerCustomType(IconFlag type) {
        // Registering an id that already exists replaces the earlier entry.
        this.registryMap.put(type.getId().toLowerCase(Locale.ENGLISH), type);
    }

}
