package com.ralrolix.text.action;

import com.ralrolix.util.SpongeUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.service.permission.Subject;

/**
 * Keeps the actions behind clickable chat lines. Each action gets an id, and the returned command
 * line runs the callback command with that id.
 */
public class GDCallbackHolder {

    public static final String CALLBACK_COMMAND = "gdcallback";
    // The oldest actions are dropped once this many are kept.
    private static final int MAX_CALLBACKS = 10000;
    private static final GDCallbackHolder instance = new GDCallbackHolder();

    private final Map<UUID, Callback> callbacks = new LinkedHashMap<UUID, Callback>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Callback> eldest) {
            return size() > MAX_CALLBACKS;
        }
    };
    // The latest one-time action of each source, run by "gd confirm".
    private final Map<Object, UUID> confirmations = new ConcurrentHashMap<>();

    public static GDCallbackHolder getInstance() {
        return instance;
    }

    /**
     * An action anyone may run any number of times, such as menu navigation.
     */
    public String createCallbackRunCommand(Consumer<Subject> consumer) {
        return getRunCommand(register(null, consumer));
    }

    public String createCallbackRunCommand(CommandCause source, Consumer<Subject> consumer, boolean oneTime) {
        return createCallbackRunCommand(source.subject(), consumer, oneTime);
    }

    /**
     * A one-time action only the source may run; it also becomes the source's latest action to
     * confirm.
     */
    public String createCallbackRunCommand(Subject source, Consumer<Subject> consumer, boolean oneTime) {
        if (!oneTime) {
            return getRunCommand(register(null, consumer));
        }
        final Object owner = getOwnerKey(source);
        final UUID id = register(owner, consumer);
        this.confirmations.put(owner, id);
        return getRunCommand(id);
    }

    /**
     * Returns the action with this id if the source may run it. A one-time action is removed, so a
     * second run finds nothing.
     */
    public synchronized Consumer<Subject> takeCallback(Subject source, UUID id) {
        final Callback callback = this.callbacks.get(id);
        if (callback == null) {
            return null;
        }
        if (callback.owner != null) {
            if (!callback.owner.equals(getOwnerKey(source))) {
                return null;
            }
            this.callbacks.remove(id);
            this.confirmations.remove(callback.owner, id);
        }
        return callback.consumer;
    }

    public UUID getLatestConfirmation(Subject source) {
        return this.confirmations.get(getOwnerKey(source));
    }

    private synchronized UUID register(Object owner, Consumer<Subject> consumer) {
        final UUID id = UUID.randomUUID();
        this.callbacks.put(id, new Callback(owner, consumer));
        return id;
    }

    private static String getRunCommand(UUID id) {
        return "/" + CALLBACK_COMMAND + " " + id;
    }

    // A player is known by its unique id, so the action survives a new command cause.
    private static Object getOwnerKey(Subject source) {
        final ServerPlayer player = SpongeUtil.getPlayer(source);
        if (player != null) {
            return player.uniqueId();
        }
        return source instanceof CommandCause ? ((CommandCause) source).subject() : source;
    }

    private static final class Callback {

        private final Object owner;
        private final Consumer<Subject> consumer;

        private Callback(Object owner, Consumer<Subject> consumer) {
            this.owner = owner;
            this.consumer = consumer;
        }
    }
}
