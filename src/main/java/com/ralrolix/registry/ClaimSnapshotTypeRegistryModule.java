/*
 * The same name-keyed catalog as the apply types, for the four snapshot types. registerDefaults
 * puts each type under its lower-cased name. getById normalises case and strips the "ralrolix:"
 * namespace before the lookup, so "ralrolix:ADMIN" and "admin" resolve alike.
 */
package com.ralrolix.registry;

import com.ralrolix.api.claim.ClaimSnapshotType;
import com.ralrolix.api.claim.ClaimSnapshotTypes;
import com.ralrolix.api.registry.CatalogRegistryModule;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The snapshot types, looked up by name ("claim", "user", "public", "admin") in any case, with
 * or without the "ralrolix:" namespace.
 */
public class ClaimSnapshotTypeRegistryModule implements CatalogRegistryModule<ClaimSnapshotType> {

    private static ClaimSnapshotTypeRegistryModule instance = new ClaimSnapshotTypeRegistryModule();

    private final Map<String, ClaimSnapshotType> registryMap = new HashMap<>();

    public static ClaimSnapshotTypeRegistryModule getInstance() {
        return instance;
    }

    @Override
    public Optional<ClaimSnapshotType> getById(String id) {
        // A null id is answered with an empty Optional rather than a lookup.
        if (id == null) {
            return Optional.empty();
        }
        final String name = id.toLowerCase(Locale.ENGLISH);
        return Optional.ofNullable(this.registryMap.get(name.startsWith("ralrolix:") ? name.substring("ralrolix:".length()) : name));
    }

    @Override
    public Collection<ClaimSnapshotType> getAll() {
        // A live view of the map's values, not a copy.
        return this.registryMap.values();
    }

    @Override
    public void registerDefaults() {
        this.registerCustomType(ClaimSnapshotTypes.CLAIM);
        this.registerCustomType(ClaimSnapshotTypes.ADMIN);
        this.registerCustomType(ClaimSnapshotTypes.PUBLIC);
        this.registerCustomType(ClaimSnapshotTypes.USER);
    }

    @Override
    public void registerCustomType(ClaimSnapshotType type) {
        // Registering a second type with the same lower-cased name overwrites the first.
        this.registryMap.put(type.getName().toLowerCase(Locale.ENGLISH), type);
    }
}
