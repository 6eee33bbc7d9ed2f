package com.ralrolix.api.registry;

import java.util.Collection;
import java.util.Optional;

/**
 * A registry of one kind of value, looked up by id.
 */
public interface CatalogRegistryModule<T> {

    Optional<T> getById(String id);

    Collection<T> getAll();

    /**
     * Registers the built-in values.
     */
    void registerDefaults();

    /**
     * Registers a value, replacing any with the same id.
     */
    void registerCustomType(T type);
}
