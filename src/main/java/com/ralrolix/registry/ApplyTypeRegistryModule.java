/*
 * Keeps the snapshot apply types in a map keyed by lower-cased name, filled by registerDefaults.
 * getById lower-cases its input and drops a leading "ralrolix:" before the lookup, so
 * "RalroLix:Merge" and "merge" find the same type.
 */
package com.ralrolix.registry;

import com.ralrolix.api.claim.ApplyType;
import com.ralrolix.api.claim.ApplyTypes;
import com.ralrolix.api.registry.CatalogRegistryModule;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The snapshot apply types, looked up by name ("ignore", "merge", "replace") in any case, with
 * or without the "ralrolix:" namespace.
 */
public class ApplyTypeRegistryModule implements CatalogRegistryModule<ApplyType> {

    private static ApplyTypeRegistryModule instance = new ApplyTypeRegistryModule();

    private final Map<String, ApplyType> registryMap = new HashMap<>();

    public static ApplyTypeRegistryModule getInstance() {
        return instance;
    }

    @Override
    public Optional<ApplyType> getById(String id) {
        if (id == null) {
            return Optional.empty();
        }
        final String name = id.toLowerCase(Locale.ENGLISH);
        // The prefix check runs after lower-casing, so a prefix in any case is removed; an unknown
        // name gives an empty Optional.
        return Optional.ofNullable(this.registryMap.get(name.startsWith("ralrolix:") ? name.substring("ralrolix:".length()) : name));
    }

    @Override
    public Collection<ApplyType> getAll() {
        // Returns the map's live values view, so types registered later show up in it.
        return this.registryMap.values();
    }

    @Override
    public void registerDefaults() {
        this.registerCustomType(ApplyTypes.IGNORE);
        this.registerCustomType(ApplyTypes.MERGE);
        this.registerCustomType(ApplyTypes.REPLACE);
    }

    @Override
    public void registerCustomType(ApplyType type) {
        // A type whose lower-cased name is already present replaces the earlier one.
        this.registryMap.put(type.getName().toLowerCase(Locale.ENGLISH), type);
    }
}
