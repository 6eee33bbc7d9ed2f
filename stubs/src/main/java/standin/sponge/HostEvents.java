// Part of the Sponge server stand-in used to run the plug-in here; not a real server.
package standin.sponge;

import io.leangen.geantyref.GenericTypeReflector;
import io.leangen.geantyref.TypeToken;
import org.spongepowered.api.ResourceKey;
import org.spongepowered.api.event.Cancellable;
import org.spongepowered.api.event.Event;
import org.spongepowered.api.event.EventContextKey;
import org.spongepowered.api.event.EventListener;
import org.spongepowered.api.event.EventListenerRegistration;
import org.spongepowered.api.event.EventManager;
import org.spongepowered.api.event.GenericEvent;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.Order;
import org.spongepowered.plugin.PluginContainer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * The event manager: public {@code @Listener} methods with exactly one parameter (the event, no
 * filter annotations), and registrations. Generic events match on their type argument. A listener
 * that throws is reported on stderr and the others still run, as on a server. Also the event
 * context keys (built by the EventContextKey builder, as the EventContextKeys class initializer does).
 */
final class HostEvents implements EventManager {

    private record Registered(Type eventType, Order order, Object owner, PluginContainer plugin, EventListener<Event> listener) {
    }

    private final List<Registered> listeners = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <E extends Event> EventManager registerListener(final EventListenerRegistration<E> registration) {
        this.add(new Registered(registration.eventType(), registration.order(), registration.listener(), registration.plugin(),
                (EventListener<Event>) registration.listener()));
        return this;
    }

    @Override
    public EventManager registerListeners(final PluginContainer plugin, final Object obj) {
        for (final Method method : obj.getClass().getMethods()) {
            final Listener listener = method.getAnnotation(Listener.class);
            if (listener == null) {
                continue;
            }
            // Only the single event parameter is allowed here. Sponge also accepts further
            // parameters that filter annotations such as @First or @Getter fill in; here any such
            // listener makes registration throw.
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Listener " + method + " must take exactly one event parameter");
            }
            method.setAccessible(true);
            this.add(new Registered(method.getGenericParameterTypes()[0], listener.order(), obj, plugin, event -> {
                try {
                    method.invoke(obj, event);
                } catch (final InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new RuntimeException(e.getCause());
                }
            }));
        }
        return this;
    }

    private synchronized void add(final Registered registered) {
        this.listeners.add(registered);
        this.listeners.sort(Comparator.comparing(Registered::order));
    }

    @Override
    public synchronized EventManager unregisterListeners(final Object obj) {
        this.listeners.removeIf(registered -> registered.owner() == obj);
        return this;
    }

    @Override
    public boolean post(final Event event) {
        final List<Registered> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(this.listeners);
        }
        for (final Registered registered : snapshot) {
            // A listener still runs after an earlier one has cancelled the event. By default
            // Sponge skips listeners for a cancelled event unless they are marked @IsCancelled.
            if (!matches(registered.eventType(), event)) {
                continue;
            }
            try {
                registered.listener().handle(event);
            } catch (final Throwable e) {
                System.err.println("[host] listener of " + registered.plugin().metadata().id() + " failed on " + event.getClass().getName());
                e.printStackTrace();
            }
        }
        return event instanceof Cancellable && ((Cancellable) event).isCancelled();
    }

    private static boolean matches(final Type listenerType, final Event event) {
        if (!GenericTypeReflector.erase(listenerType).isInstance(event)) {
            return false;
        }
        if (!(listenerType instanceof ParameterizedType) || !(event instanceof GenericEvent)) {
            return true;
        }
        final Type wanted = ((ParameterizedType) listenerType).getActualTypeArguments()[0];
        if (!(wanted instanceof Class) && !(wanted instanceof ParameterizedType)) {
            return true;
        }
        return GenericTypeReflector.isSuperType(wanted, ((GenericEvent<?>) event).paramType().getType());
    }

    static final class ContextKey<T> implements EventContextKey<T> {
        private final ResourceKey key;
        private final Type allowedType;

        ContextKey(final ResourceKey key, final Type allowedType) {
            this.key = Objects.requireNonNull(key, "key");
            this.allowedType = Objects.requireNonNull(allowedType, "allowed type");
        }

        @Override
        public ResourceKey key() {
            return this.key;
        }

        @Override
        public Type allowedType() {
            return this.allowedType;
        }

        @Override
        public boolean isInstance(final Object value) {
            return GenericTypeReflector.erase(this.allowedType).isInstance(value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public T cast(final Object value) {
            return (T) GenericTypeReflector.erase(this.allowedType).cast(value);
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof EventContextKey && this.key.equals(((EventContextKey<?>) other).key());
        }

        @Override
        public int hashCode() {
            return this.key.hashCode();
        }

        @Override
        public String toString() {
            return "EventContextKey{" + this.key + "}";
        }
    }

    static EventContextKey.Builder<?> contextKeyBuilder() {
        final Object[] state = {null, null};
        return Proxies.create(EventContextKey.Builder.class, "EventContextKey.Builder", (proxy, method, args) -> {
            switch (method.getName()) {
                case "key":
                    state[0] = args[0];
                    return proxy;
                case "type":
                    state[1] = args[0] instanceof TypeToken ? ((TypeToken<?>) args[0]).getType() : args[0];
                    return proxy;
                case "reset":
                    state[0] = null;
                    state[1] = null;
                    return proxy;
                case "build":
                    return new ContextKey<>((ResourceKey) state[0], (Type) state[1]);
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }
}
