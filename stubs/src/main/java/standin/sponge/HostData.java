// Part of the Sponge server stand-in used to run the plug-in here; not a real server.
package standin.sponge;

import io.leangen.geantyref.GenericTypeReflector;
import io.leangen.geantyref.TypeFactory;
import io.leangen.geantyref.TypeToken;
import org.spongepowered.api.ResourceKey;
import org.spongepowered.api.data.DataTransactionResult;
import org.spongepowered.api.data.Key;
import org.spongepowered.api.data.Keys;
import org.spongepowered.api.data.value.ListValue;
import org.spongepowered.api.data.value.MapValue;
import org.spongepowered.api.data.value.SetValue;
import org.spongepowered.api.data.value.Value;
import org.spongepowered.api.data.value.WeightedCollectionValue;
import org.spongepowered.api.item.ItemType;
import org.spongepowered.api.item.ItemTypes;
import org.spongepowered.api.item.enchantment.Enchantment;
import org.spongepowered.api.item.enchantment.EnchantmentType;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.item.inventory.ItemStackSnapshot;
import org.spongepowered.api.registry.RegistryTypes;
import org.spongepowered.api.util.weighted.WeightedTable;
import org.spongepowered.api.event.EventListener;
import org.spongepowered.api.event.data.ChangeDataHolderEvent;
import org.spongepowered.api.data.DataHolder;
import org.spongepowered.plugin.PluginContainer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * Data keys (built by the Key builder, as the Keys class initializer does for every key), item
 * stacks holding any key's value, item snapshots and enchantments.
 */
final class HostData {

    private HostData() {
    }

    // ---- keys

    static final class DataKey<V extends Value<?>> implements Key<V> {
        private final ResourceKey key;
        private final Type valueType;
        private final Type elementType;
        private final Comparator<?> comparator;
        private final BiPredicate<?, ?> includesTester;

        DataKey(final KeyState state) {
            this.key = Objects.requireNonNull(state.key, "key");
            this.valueType = Objects.requireNonNull(state.valueType, "value type");
            this.elementType = state.elementType;
            this.comparator = state.comparator;
            this.includesTester = state.includesTester;
        }

        @Override
        public ResourceKey key() {
            return this.key;
        }

        @Override
        public Type valueType() {
            return this.valueType;
        }

        @Override
        public Type elementType() {
            return this.elementType;
        }

        @Override
        public Comparator<?> elementComparator() {
            return this.comparator;
        }

        @Override
        public BiPredicate<?, ?> elementIncludesTester() {
            return this.includesTester;
        }

        @Override
        public <E extends DataHolder> void registerEvent(final PluginContainer plugin, final Class<E> holderFilter,
                final EventListener<ChangeDataHolderEvent.ValueChange> listener) {
            // Change listeners can't be added through a key here: this always throws. Sponge
            // registers the listener for changes of this key on holders that match the filter
            // type.
            throw new UnsupportedOperationException("Sponge stand-in does not handle Key.registerEvent (" + this.key + ")");
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof Key && this.key.equals(((Key<?>) other).key());
        }

        @Override
        public int hashCode() {
            return this.key.hashCode();
        }

        @Override
        public String toString() {
            return "Key{" + this.key + "}";
        }
    }

    private static final class KeyState {
        ResourceKey key;
        Type valueType;
        Type elementType;
        Comparator<?> comparator;
        BiPredicate<?, ?> includesTester;

        void element(final Type element, final Class<?> valueClass, final Type... valueArguments) {
            this.elementType = element;
            this.valueType = TypeFactory.parameterizedClass(valueClass, valueArguments);
        }
    }

    private static Type typeOf(final Object classOrToken) {
        return classOrToken instanceof TypeToken ? ((TypeToken<?>) classOrToken).getType() : (Class<?>) classOrToken;
    }

    static Key.Builder<?, ?> keyBuilder() {
        final KeyState[] state = {new KeyState()};
        return Proxies.create(Key.Builder.class, "Key.Builder", (proxy, method, args) -> {
            final KeyState s = state[0];
            switch (method.getName()) {
                case "key":
                    s.key = (ResourceKey) args[0];
                    return proxy;
                case "type":
                    s.valueType = typeOf(args[0]);
                    s.elementType = GenericTypeReflector.getTypeParameter(s.valueType, Value.class.getTypeParameters()[0]);
                    return proxy;
                case "elementType":
                    s.element(typeOf(args[0]), Value.class, typeOf(args[0]));
                    return proxy;
                case "listElementType":
                    s.element(TypeFactory.parameterizedClass(List.class, typeOf(args[0])), ListValue.class, typeOf(args[0]));
                    return proxy;
                case "setElementType":
                    s.element(TypeFactory.parameterizedClass(Set.class, typeOf(args[0])), SetValue.class, typeOf(args[0]));
                    return proxy;
                case "mapElementType":
                    s.element(TypeFactory.parameterizedClass(Map.class, typeOf(args[0]), typeOf(args[1])), MapValue.class, typeOf(args[0]), typeOf(args[1]));
                    return proxy;
                case "weightedCollectionElementType":
                    s.element(TypeFactory.parameterizedClass(WeightedTable.class, typeOf(args[0])), WeightedCollectionValue.class, typeOf(args[0]));
                    return proxy;
                case "comparator":
                    s.comparator = (Comparator<?>) args[0];
                    return proxy;
                case "includesTester":
                    s.includesTester = (BiPredicate<?, ?>) args[0];
                    return proxy;
                case "build":
                    return new DataKey<>(s);
                case "reset":
                    state[0] = new KeyState();
                    return proxy;
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    // ---- item stacks

    // Collections are copied going in and coming out, as the server hands out copies.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object copy(final Object value) {
        if (value instanceof List) {
            return new ArrayList<>((List) value);
        }
        if (value instanceof Set) {
            return new LinkedHashSet<>((Set) value);
        }
        if (value instanceof Map) {
            return new LinkedHashMap<>((Map) value);
        }
        return value;
    }

    private static Map<Key<?>, Object> copyData(final Map<Key<?>, Object> data) {
        final Map<Key<?>, Object> copy = new LinkedHashMap<>();
        data.forEach((key, value) -> copy.put(key, copy(value)));
        return copy;
    }

    static final class StackState {
        final ItemType type;
        int quantity;
        final Map<Key<?>, Object> data;

        StackState(final ItemType type, final int quantity, final Map<Key<?>, Object> data) {
            this.type = Objects.requireNonNull(type, "item type");
            this.quantity = quantity;
            this.data = data;
        }

        boolean isEmpty() {
            return this.quantity <= 0 || this.type == ItemTypes.AIR.get();
        }

        StackState copy() {
            return new StackState(this.type, this.quantity, copyData(this.data));
        }

        boolean sameAs(final Object other) {
            return other instanceof StackState && this.type == ((StackState) other).type && this.quantity == ((StackState) other).quantity
                    && this.data.equals(((StackState) other).data);
        }

        @Override
        public String toString() {
            return "ItemStack{" + typeId(this.type) + " x" + this.quantity + (this.data.isEmpty() ? "" : " " + this.data) + "}";
        }
    }

    static String typeId(final ItemType type) {
        return type.key(RegistryTypes.ITEM_TYPE).asString();
    }

    static StackState state(final ItemStack stack) {
        return (StackState) Proxies.stateOf(stack);
    }

    static StackState state(final ItemStackSnapshot snapshot) {
        return (StackState) Proxies.stateOf(snapshot);
    }

    // Answers the ValueContainer reads shared by stacks and snapshots.
    private static Object read(final StackState s, final java.lang.reflect.Method method, final Object[] args) {
        switch (method.getName()) {
            case "type":
                return s.type;
            case "quantity":
                return s.quantity;
            case "isEmpty":
                return s.isEmpty();
            case "supports":
                // Every key counts as supported here, and offer stores a value for any key. A
                // Sponge item stack supports only keys that have a data provider for items, and an
                // offer of any other key fails.
                return method.getParameterTypes()[0] == Key.class ? Boolean.TRUE : Proxies.UNHANDLED;
            case "getKeys":
                return new LinkedHashSet<>(s.data.keySet());
            case "get":
                return args.length == 1 && args[0] instanceof Key ? Optional.ofNullable(copy(s.data.get(args[0]))) : Proxies.UNHANDLED;
            default:
                return Proxies.UNHANDLED;
        }
    }

    static ItemStack stack(final StackState s) {
        return Proxies.create(ItemStack.class, s, (proxy, method, args) -> {
            if (Proxies.is(method, "offer", Key.class, Object.class)) {
                s.data.put((Key<?>) args[0], copy(args[1]));
                // The result here carries no values. A successful offer in Sponge returns a result
                // that lists the offered value and any value it replaced.
                return DataTransactionResult.successNoData();
            }
            if (Proxies.is(method, "remove", Key.class)) {
                return s.data.remove(args[0]) != null ? DataTransactionResult.successNoData() : DataTransactionResult.failNoData();
            }
            switch (method.getName()) {
                case "setQuantity":
                    if ((int) args[0] < 0) {
                        throw new IllegalArgumentException("Quantity cannot be negative: " + args[0]);
                    }
                    s.quantity = (int) args[0];
                    return null;
                case "copy":
                    return stack(s.copy());
                case "createSnapshot":
                    return snapshot(s.copy());
                case "equalTo":
                    return s.sameAs(Proxies.stateOf(args[0]));
                default:
                    return read(s, method, args);
            }
        });
    }

    static ItemStackSnapshot snapshot(final StackState s) {
        return Proxies.create(ItemStackSnapshot.class, s, (proxy, method, args) -> {
            if (method.getName().equals("createStack")) {
                return stack(s.copy());
            }
            return read(s, method, args);
        });
    }

    static ItemStack emptyStack() {
        return stack(new StackState(ItemTypes.AIR.get(), 0, new LinkedHashMap<>()));
    }

    static ItemStackSnapshot emptySnapshot() {
        return snapshot(new StackState(ItemTypes.AIR.get(), 0, new LinkedHashMap<>()));
    }

    private static final class StackBuilderState {
        ItemType type;
        int quantity = 1;
        Map<Key<?>, Object> data = new LinkedHashMap<>();

        @Override
        public String toString() {
            return "ItemStack.Builder{" + this.type + "}";
        }
    }

    static ItemStack.Builder stackBuilder() {
        final StackBuilderState s = new StackBuilderState();
        return Proxies.create(ItemStack.Builder.class, s, (proxy, method, args) -> {
            if (Proxies.is(method, "itemType", ItemType.class)) {
                s.type = (ItemType) args[0];
                return proxy;
            }
            if (Proxies.is(method, "add", Key.class, Object.class)) {
                s.data.put((Key<?>) args[0], copy(args[1]));
                return proxy;
            }
            switch (method.getName()) {
                case "currentItem":
                    return s.type;
                case "quantity":
                    if ((int) args[0] < 0) {
                        throw new IllegalArgumentException("Quantity cannot be negative: " + args[0]);
                    }
                    s.quantity = (int) args[0];
                    return proxy;
                case "from":
                case "fromItemStack":
                    final StackState from = state((ItemStack) args[0]).copy();
                    s.type = from.type;
                    s.quantity = from.quantity;
                    s.data = from.data;
                    return proxy;
                case "build":
                    if (s.type == null) {
                        throw new IllegalStateException("ItemStack.Builder: no item type set");
                    }
                    return stack(new StackState(s.type, s.quantity, copyData(s.data)));
                case "reset":
                    s.type = null;
                    s.quantity = 1;
                    s.data = new LinkedHashMap<>();
                    return proxy;
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    // The menu line of a stack: name or type id, xN, (glow), then its lore lines.
    static String describe(final ItemStack stack) {
        final StackState s = state(stack);
        final StringBuilder line = new StringBuilder();
        final Object name = s.data.get(Keys.CUSTOM_NAME);
        line.append(name instanceof net.kyori.adventure.text.Component ? Text.plain((net.kyori.adventure.text.Component) name) : typeId(s.type));
        if (s.quantity > 1) {
            line.append(" x").append(s.quantity);
        }
        final Object enchantments = s.data.get(Keys.APPLIED_ENCHANTMENTS);
        if (enchantments instanceof List && !((List<?>) enchantments).isEmpty()) {
            line.append(" (glow)");
        }
        final Object lore = s.data.get(Keys.LORE);
        if (lore instanceof List) {
            for (final Object loreLine : (List<?>) lore) {
                line.append(" | ").append(Text.plain((net.kyori.adventure.text.Component) loreLine));
            }
        }
        return line.toString();
    }

    // ---- enchantments

    record EnchantmentState(EnchantmentType type, int level) {
        @Override
        public String toString() {
            return "Enchantment{" + this.type + " " + this.level + "}";
        }
    }

    static Enchantment enchantment(final EnchantmentType type, final int level) {
        final EnchantmentState s = new EnchantmentState(Objects.requireNonNull(type, "type"), level);
        return Proxies.value(Enchantment.class, s, (proxy, method, args) -> {
            switch (method.getName()) {
                case "type":
                    return s.type();
                case "level":
                    return s.level();
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    static Enchantment.Builder enchantmentBuilder() {
        final Object[] state = {null, 1};
        return Proxies.create(Enchantment.Builder.class, "Enchantment.Builder", (proxy, method, args) -> {
            if (Proxies.is(method, "type", EnchantmentType.class)) {
                state[0] = args[0];
                return proxy;
            }
            switch (method.getName()) {
                case "level":
                    state[1] = args[0];
                    return proxy;
                case "from":
                    state[0] = ((Enchantment) args[0]).type();
                    state[1] = ((Enchantment) args[0]).level();
                    return proxy;
                case "reset":
                    state[0] = null;
                    state[1] = 1;
                    return proxy;
                case "build":
                    if (state[0] == null) {
                        throw new IllegalStateException("Enchantment.Builder: no type set");
                    }
                    return enchantment((EnchantmentType) state[0], (int) state[1]);
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }
}
