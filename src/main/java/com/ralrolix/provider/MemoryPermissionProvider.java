/*
 * Answers flag and option lookups from four in-memory stores of the same shape: persistent and
 * transient, for flags and for options. Getters pick a store by data type and run lookup, which
 * falls back from a user to the definition holder. Setters pick a store by the transient flag and
 * turn UNDEFINED or "undefined" into a removal. Listing and clearing by context touch only the
 * persistent stores, so transient values survive clearPermissions and clearOptions.
 */
package com.ralrolix.provider;

import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.Tristate;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.PermissionResult;
import com.ralrolix.api.permission.ResultTypes;
import com.ralrolix.permission.GDPermissionHolder;
import com.ralrolix.permission.GDPermissionUser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The plug-in's one permission provider: values live in memory while the server runs. On a
 * server with a permissions plug-in, that plug-in would hold them. Users inherit the values of
 * the default holder (the definition holder), except in USER_PERSISTENT lookups.
 */
public class MemoryPermissionProvider implements PermissionProvider {

    private final ValueStore persistentPermissions = new ValueStore();
    private final ValueStore transientPermissions = new ValueStore();
    private final ValueStore persistentOptions = new ValueStore();
    private final ValueStore transientOptions = new ValueStore();

    @Override
    public Tristate getPermissionValue(GDPermissionHolder holder, String permission, Set<Context> contexts, PermissionDataType type) {
        // USER_PERSISTENT and PERSISTENT both read the persistent store; they differ only in the
        // fallback inside lookup.
        final ValueStore store = type == PermissionDataType.TRANSIENT ? this.transientPermissions : this.persistentPermissions;
        final String value = this.lookup(store, holder, permission, contexts, type);
        // Flag values are stored as "true" or "false" by setPermissionValue; parseBoolean maps any
        // other text to FALSE, and no value at all gives UNDEFINED.
        return value == null ? Tristate.UNDEFINED : Tristate.fromBoolean(Boolean.parseBoolean(value));
    }

    @Override
    public String getOptionValue(GDPermissionHolder holder, String option, Set<Context> contexts, PermissionDataType type) {
        final ValueStore store = type == PermissionDataType.TRANSIENT ? this.transientOptions : this.persistentOptions;
        return this.lookup(store, holder, option, contexts, type);
    }

    private String lookup(ValueStore store, GDPermissionHolder holder, String key, Set<Context> contexts, PermissionDataType type) {
        final String value = store.get(holder, key, contexts);
        // The fallback is taken only for a user in a PERSISTENT or TRANSIENT lookup that has no
        // value of its own. A user's own value wins even under fewer contexts: a user with
        // block-break=false under no contexts gets false even when the holder has true under the
        // claim context.
        if (value != null || type == PermissionDataType.USER_PERSISTENT || !(holder instanceof GDPermissionUser)) {
            return value;
        }
        return store.get(RalroLixPlugin.GD_DEFINITION_HOLDER, key, contexts);
    }

    @Override
    public PermissionResult setPermissionValue(GDPermissionHolder holder, String permission, Tristate value, Set<Context> contexts, boolean isTransient) {
        // UNDEFINED becomes null, which ValueStore.set treats as removal; TRUE is stored as
        // "true".
        final String text = value == Tristate.UNDEFINED ? null : value.name().toLowerCase();
        return (isTransient ? this.transientPermissions : this.persistentPermissions).set(holder, permission, text, contexts);
    }

    @Override
    public PermissionResult setOptionValue(GDPermissionHolder holder, String option, String value, Set<Context> contexts, boolean isTransient) {
        // Null and "undefined" in any case both remove the option.
        final String text = value == null || value.equalsIgnoreCase("undefined") ? null : value;
        return (isTransient ? this.transientOptions : this.persistentOptions).set(holder, option, text, contexts);
    }

    @Override
    public Map<GDPermissionHolder, Map<Set<Context>, Map<String, String>>> getPermissions(Context context) {
        return this.persistentPermissions.getAll(context);
    }

    @Override
    public Map<GDPermissionHolder, Map<Set<Context>, Map<String, String>>> getOptions(Context context) {
        return this.persistentOptions.getAll(context);
    }

    @Override
    public void clearPermissions(Context context) {
        this.persistentPermissions.clear(context);
    }

    @Override
    public void clearOptions(Context context) {
        this.persistentOptions.clear(context);
    }

    /**
     * Values held in memory belong to this one server, so they carry no server context.
     */
    @Override
    public String getServerName() {
        return null;
    }

    /**
     * Holder, then contexts, then key to text value.
     */
    private static final class ValueStore {

        private final Map<GDPermissionHolder, Map<Set<Context>, Map<String, String>>> values = new HashMap<>();

        /**
         * Looks only at the holder's context sets that hold the key and lie wholly inside the
         * query, and keeps the one with the most contexts. matched starts at -1, so a value under
         * the empty set still counts. Example: with values under {} and {claim}, query {claim,
         * world} gives the {claim} value and query {world} gives the {} value. Between sets of
         * equal size, the first one the HashMap yields stays.
         */
        synchronized String get(GDPermissionHolder holder, String key, Set<Context> query) {
            final Map<Set<Context>, Map<String, String>> holderValues = this.values.get(holder);
            if (holderValues == null) {
                return null;
            }
            String value = null;
            int matched = -1;
            for (Map.Entry<Set<Context>, Map<String, String>> entry : holderValues.entrySet()) {
                final String candidate = entry.getValue().get(key);
                if (candidate != null && entry.getKey().size() > matched && query.containsAll(entry.getKey())) {
                    value = candidate;
                    matched = entry.getKey().size();
                }
            }
            return value;
        }

        synchronized PermissionResult set(GDPermissionHolder holder, String key, String value, Set<Context> contexts) {
            // Copied so a caller's later changes to its set cannot alter a map key.
            final Set<Context> stored = new HashSet<>(contexts);
            final Map<Set<Context>, Map<String, String>> holderValues = this.values.computeIfAbsent(holder, k -> new HashMap<>());
            final Map<String, String> entries = holderValues.computeIfAbsent(stored, k -> new HashMap<>());
            final String previous = value == null ? entries.remove(key) : entries.put(key, value);
            // Drops the context set once it holds no keys, so removals leave no empty entries
            // behind.
            if (entries.isEmpty()) {
                holderValues.remove(stored);
            }
            // ALREADY_EXISTS when nothing changed, including removal of a key that was absent
            // (null to null); otherwise SUCCESS.
            return new PermissionResult(Objects.equals(previous, value) ? ResultTypes.ALREADY_EXISTS : ResultTypes.SUCCESS, null);
        }

        synchronized Map<GDPermissionHolder, Map<Set<Context>, Map<String, String>>> getAll(Context context) {
            final Map<GDPermissionHolder, Map<Set<Context>, Map<String, String>>> found = new HashMap<>();
            for (Map.Entry<GDPermissionHolder, Map<Set<Context>, Map<String, String>>> holderEntry : this.values.entrySet()) {
                for (Map.Entry<Set<Context>, Map<String, String>> entry : holderEntry.getValue().entrySet()) {
                    if (entry.getKey().contains(context)) {
                        // Sets and maps are copied, so the caller gets a snapshot it can change
                        // without touching the store.
                        found.computeIfAbsent(holderEntry.getKey(), k -> new HashMap<>()).put(new HashSet<>(entry.getKey()), new HashMap<>(entry.getValue()));
                    }
                }
            }
            return found;
        }

        synchronized void clear(Context context) {
            for (Map<Set<Context>, Map<String, String>> holderValues : this.values.values()) {
                // Removes every context set that includes the context, whatever else it holds; the
                // holder's map may remain, empty.
                holderValues.keySet().removeIf(contexts -> contexts.contains(context));
            }
        }
    }
}
