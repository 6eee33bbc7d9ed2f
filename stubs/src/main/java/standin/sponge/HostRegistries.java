// Part of the Sponge server stand-in used to run the plug-in here; not a real server.
package standin.sponge;

import org.spongepowered.api.ResourceKey;
import org.spongepowered.api.item.ItemType;
import org.spongepowered.api.item.ItemTypes;
import org.spongepowered.api.item.enchantment.EnchantmentType;
import org.spongepowered.api.item.enchantment.EnchantmentTypes;
import org.spongepowered.api.item.inventory.ContainerType;
import org.spongepowered.api.item.inventory.ContainerTypes;
import org.spongepowered.api.registry.DefaultedRegistryReference;
import org.spongepowered.api.registry.DefaultedRegistryType;
import org.spongepowered.api.registry.Registry;
import org.spongepowered.api.registry.RegistryEntry;
import org.spongepowered.api.registry.RegistryHolder;
import org.spongepowered.api.registry.RegistryReference;
import org.spongepowered.api.registry.RegistryType;
import org.spongepowered.api.registry.ValueNotFoundException;
import org.spongepowered.plugin.PluginContainer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Resource keys, registry types, keys and references, and the game registries. A registry holds
 * exactly the constants of its catalog class (ItemTypes, EnchantmentTypes, ContainerTypes). The
 * registries are kept for the whole JVM, like the API constants that point into them, so a second
 * host started in the same JVM sees the same values.
 */
final class HostRegistries {

    private static final Map<String, Catalog> CATALOGS = Map.of(
            "minecraft:item", new Catalog(ItemTypes.class, ItemType.class),
            "minecraft:enchantment", new Catalog(EnchantmentTypes.class, EnchantmentType.class),
            "minecraft:menu", new Catalog(ContainerTypes.class, ContainerType.class));
    private static final Map<String, HostRegistry<?>> REGISTRIES = new ConcurrentHashMap<>();

    private HostRegistries() {
    }

    static ResourceKey key(final String namespace, final String value) {
        return new Key(namespace, value);
    }

    static ResourceKey key(final PluginContainer plugin, final String value) {
        return new Key(plugin.metadata().id(), value);
    }

    static ResourceKey resolve(final String formatted) {
        final int colon = formatted.indexOf(':');
        return colon < 0 ? new Key(ResourceKey.MINECRAFT_NAMESPACE, formatted) : new Key(formatted.substring(0, colon), formatted.substring(colon + 1));
    }

    static <T> RegistryType<T> type(final ResourceKey root, final ResourceKey location) {
        return new Type<>(root, location, null);
    }

    static <T> RegistryKey<T> registryKey(final RegistryType<T> type, final ResourceKey location) {
        return new RegistryKey<>(type, location, null);
    }

    static <T> RegistryReference<T> referenced(final RegistryHolder holder, final RegistryType<T> type, final T value) {
        return new RegistryKey<>(type, holder.registry(type).valueKey(value), () -> holder);
    }

    @SuppressWarnings("unchecked")
    static <T> Optional<Registry<T>> find(final RegistryType<T> type) {
        final String location = type.location().asString();
        final Catalog catalog = CATALOGS.get(location);
        // Only the item, enchantment and menu registries exist in this stub; any other registry
        // type finds nothing, while the game holds many more.
        if (catalog == null) {
            return Optional.empty();
        }
        return Optional.of((Registry<T>) REGISTRIES.computeIfAbsent(location, l -> catalog.fill(type)));
    }

    static <T> Registry<T> get(final RegistryType<T> type) {
        return find(type).orElseThrow(() -> new ValueNotFoundException("Sponge stand-in has no registry " + type.location().asString()));
    }

    // A namespaced key; equal to any Adventure key with the same namespace and value.
    record Key(String namespace, String value) implements ResourceKey {
        Key {
            Objects.requireNonNull(namespace, "namespace");
            Objects.requireNonNull(value, "value");
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof net.kyori.adventure.key.Key
                    && this.namespace.equals(((net.kyori.adventure.key.Key) other).namespace())
                    && this.value.equals(((net.kyori.adventure.key.Key) other).value());
        }

        @Override
        public int hashCode() {
            return 31 * this.namespace.hashCode() + this.value.hashCode();
        }

        @Override
        public String toString() {
            return this.asString();
        }
    }

    // A registry type; with a default holder it is also the defaulted form.
    static final class Type<T> implements DefaultedRegistryType<T> {
        private final ResourceKey root;
        private final ResourceKey location;
        private final Supplier<RegistryHolder> defaultHolder;

        Type(final ResourceKey root, final ResourceKey location, final Supplier<RegistryHolder> defaultHolder) {
            this.root = root;
            this.location = location;
            this.defaultHolder = defaultHolder;
        }

        @Override
        public ResourceKey root() {
            return this.root;
        }

        @Override
        public ResourceKey location() {
            return this.location;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <V extends T> DefaultedRegistryType<V> asDefaultedType(final Supplier<RegistryHolder> defaultHolder) {
            return new Type<>(this.root, this.location, Objects.requireNonNull(defaultHolder, "defaultHolder"));
        }

        @Override
        public Registry<T> get() {
            return this.holder().registry(this);
        }

        @Override
        public Optional<Registry<T>> find() {
            return this.holder().findRegistry(this);
        }

        @Override
        public Supplier<RegistryHolder> defaultHolder() {
            if (this.defaultHolder == null) {
                throw new IllegalStateException("Registry type " + this.location + " has no default holder");
            }
            return this.defaultHolder;
        }

        private RegistryHolder holder() {
            return this.defaultHolder().get();
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof RegistryType && this.root.equals(((RegistryType<?>) other).root())
                    && this.location.equals(((RegistryType<?>) other).location());
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.root, this.location);
        }

        @Override
        public String toString() {
            return "RegistryType{" + this.root + " / " + this.location + "}";
        }
    }

    // A registry key, reference and defaulted reference in one: the holder decides which.
    static final class RegistryKey<T> implements DefaultedRegistryReference<T> {
        private final RegistryType<T> type;
        private final ResourceKey location;
        private final Supplier<RegistryHolder> defaultHolder;

        RegistryKey(final RegistryType<T> type, final ResourceKey location, final Supplier<RegistryHolder> defaultHolder) {
            this.type = Objects.requireNonNull(type, "type");
            this.location = Objects.requireNonNull(location, "location");
            this.defaultHolder = defaultHolder;
        }

        @Override
        public RegistryType<T> registry() {
            return this.type;
        }

        @Override
        public ResourceKey location() {
            return this.location;
        }

        @Override
        public RegistryReference<T> asReference() {
            return new RegistryKey<>(this.type, this.location, null);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <V extends T> DefaultedRegistryReference<V> asDefaultedReference(final Supplier<RegistryHolder> defaultHolder) {
            return new RegistryKey<>((RegistryType<V>) this.type, this.location, Objects.requireNonNull(defaultHolder, "defaultHolder"));
        }

        @Override
        public T get(final RegistryHolder... holders) {
            return this.find(holders).orElseThrow(() -> new ValueNotFoundException("No value " + this.location + " in " + this.type.location()));
        }

        @Override
        public Optional<T> find(final RegistryHolder... holders) {
            for (final RegistryHolder holder : holders) {
                final Optional<T> value = holder.findRegistry(this.type).flatMap(r -> r.findValue(this.location));
                if (value.isPresent()) {
                    return value;
                }
            }
            return Optional.empty();
        }

        @Override
        public T get() {
            return this.get(this.defaultHolder().get());
        }

        @Override
        public Optional<T> find() {
            return this.find(this.defaultHolder().get());
        }

        @Override
        public Supplier<RegistryHolder> defaultHolder() {
            if (this.defaultHolder == null) {
                throw new IllegalStateException("Reference " + this.location + " has no default holder");
            }
            return this.defaultHolder;
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof org.spongepowered.api.registry.RegistryKey
                    && this.type.equals(((org.spongepowered.api.registry.RegistryKey<?>) other).registry())
                    && this.location.equals(((org.spongepowered.api.registry.RegistryKey<?>) other).location());
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.type, this.location);
        }

        @Override
        public String toString() {
            return "RegistryKey{" + this.type.location() + " / " + this.location + "}";
        }
    }

    private record Catalog(Class<?> constants, Class<?> valueType) {
        <T> HostRegistry<T> fill(final RegistryType<T> type) {
            final HostRegistry<T> registry = new HostRegistry<>(type);
            for (final Field field : this.constants.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && org.spongepowered.api.registry.RegistryKey.class.isAssignableFrom(field.getType())) {
                    try {
                        final ResourceKey location = ((org.spongepowered.api.registry.RegistryKey<?>) field.get(null)).location();
                        registry.add(location, this.value(location));
                    } catch (final IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return registry;
        }

        @SuppressWarnings("unchecked")
        private <T> T value(final ResourceKey location) {
            final String label = this.valueType.getSimpleName() + "{" + location + "}";
            // Each value is a bare proxy labelled with its key that answers none of its type's
            // methods itself, unlike the game's item, enchantment and menu types, which carry
            // their own data.
            return (T) Proxies.create(this.valueType, label, (proxy, method, args) -> Proxies.UNHANDLED);
        }
    }

    static final class HostRegistry<T> implements Registry<T> {
        private final RegistryType<T> type;
        private final Map<ResourceKey, T> values = new LinkedHashMap<>();
        private final Map<T, ResourceKey> keys = new IdentityHashMap<>();

        HostRegistry(final RegistryType<T> type) {
            this.type = type;
        }

        void add(final ResourceKey key, final T value) {
            this.values.put(key, value);
            this.keys.put(value, key);
        }

        @Override
        public RegistryType<T> type() {
            return this.type;
        }

        @Override
        public ResourceKey valueKey(final T value) {
            return this.findValueKey(value).orElseThrow(() -> new ValueNotFoundException(value + " is not in " + this.type.location()));
        }

        @Override
        public Optional<ResourceKey> findValueKey(final T value) {
            return Optional.ofNullable(this.keys.get(value));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <V extends T> Optional<RegistryEntry<V>> findEntry(final ResourceKey key) {
            return this.findValue(key).map(v -> new Entry<>((RegistryType<V>) this.type, key, (V) v));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <V extends T> Optional<V> findValue(final ResourceKey key) {
            return Optional.ofNullable((V) this.values.get(key));
        }

        @Override
        public <V extends T> V value(final ResourceKey key) {
            return this.<V>findValue(key).orElseThrow(() -> new ValueNotFoundException("No value " + key + " in " + this.type.location()));
        }

        @Override
        public Stream<RegistryEntry<T>> streamEntries() {
            return this.values.entrySet().stream().map(e -> new Entry<>(this.type, e.getKey(), e.getValue()));
        }

        @Override
        public Stream<T> stream() {
            return this.values.values().stream();
        }

        @Override
        public boolean isDynamic() {
            return false;
        }

        @Override
        public <V extends T> Optional<RegistryEntry<V>> register(final ResourceKey key, final V value) {
            throw new IllegalStateException("Registry " + this.type.location() + " is not dynamic");
        }
    }

    record Entry<T>(RegistryType<T> type, ResourceKey key, T value) implements RegistryEntry<T> {
        @Override
        public RegistryReference<T> asReference() {
            return new RegistryKey<>(this.type, this.key, null);
        }
    }
}
