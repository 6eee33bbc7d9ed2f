/*
 * Converts text between Sponge's Adventure Component and the relocated copy, and routes messages,
 * titles, action bars, item text and commands to Sponge subjects. Most methods come in pairs: the
 * Sponge-typed overload acts directly, while the relocated overload first goes through
 * getSpongeComponent or getGDComponent, which round-trip the component as Gson JSON. The
 * two-argument sendMessage overloads choose between an inventory confirm menu, a chat-capture
 * marker or plain delivery, then fall through to the three-argument overloads with ChatTypes.CHAT.
 * Those drop null or fake-player sends and hop onto the server's main thread before delivering.
 * Command helpers run commands as the resolved player or system subject and report
 * CommandException text back to the sender.
 */
package com.ralrolix.util;

import com.ralrolix.GDBootstrap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.ChatType;
import com.ralrolix.api.ChatTypes;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.internal.util.NMSUtil;
import com.ralrolix.permission.GDPermissionUser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.SystemSubject;
import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.command.exception.CommandException;
import org.spongepowered.api.data.Keys;
import org.spongepowered.api.entity.Entity;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.item.inventory.menu.InventoryMenu;
import org.spongepowered.api.network.RconConnection;
import org.spongepowered.api.service.permission.Subject;

/**
 * Bridges Sponge's own Adventure types and the relocated copy under com.ralrolix.lib.kyori.
 * Components cross between the two only as Gson JSON, since the two copies' classes are unrelated.
 */
public class KyoriUtil {

    /**
     * Anything that is not a Sponge Component, null included, yields an empty string rather than
     * throwing. Otherwise styling is dropped and only the concatenated text is returned.
     */
    public static String plainSerializeSpongeComponent(Object message) {
        if (!(message instanceof Component)) {
            return "";
        }

        return PlainTextComponentSerializer.plainText().serialize((Component) message);
    }

    /**
     * Builds a deferred action that does not run the command when it is built. When invoked, it
     * runs command as the cause's subject with replies going to the cause's audience. It then
     * hands that same subject to postConsumerTask if one was given.
     */
    public static Consumer<Subject> createCommandConsumer(CommandCause src, String command, String arguments, Consumer<Subject> postConsumerTask) {
        return consumer -> {
            if (src.subject() instanceof ServerPlayer) {
                // Non-player subjects skip the pagination reset.
                PaginationUtil.getInstance().resetActivePage(((ServerPlayer) src.subject()).uniqueId());
            }
            try {
                Sponge.server().commandManager().process(src.subject(), src.audience(), command);
            } catch (CommandException e) {
                src.audience().sendMessage(e.componentMessage());
            }
            if (postConsumerTask != null) {
                postConsumerTask.accept(src.subject());
            }
        };
    }

    /**
     * Resolves the subject to an online player through SpongeUtil, falling back to an associated
     * SystemSubject. A subject that is neither runs no command, yet postConsumerTask is still
     * called with src.
     */
    public static Consumer<Subject> createCommandConsumer(Subject src, String command, String arguments, Consumer<Subject> postConsumerTask) {
        return consumer -> {
            final ServerPlayer player = SpongeUtil.getPlayer(src);
            final Object obj = src.associatedObject().orElse(null);
            if (player != null) {
                PaginationUtil.getInstance().resetActivePage(player.uniqueId());
            }

            try {
                // A player takes precedence over the associated object and acts as both subject
                // and audience, so any replies go back to that player.
                if (player != null) {
                    Sponge.server().commandManager().process(player, player, command);
                } else if (obj instanceof SystemSubject) {
                    Sponge.server().commandManager().process((SystemSubject) obj, (SystemSubject) obj, command);
                }
            } catch (CommandException e) {
                RalroLixPlugin.sendMessage(src, e.componentMessage());
            }
            if (postConsumerTask != null) {
                postConsumerTask.accept(src);
            }
        };
    }

    /**
     * Runs command at once, resolving the executor as the Subject-based createCommandConsumer does
     * but with no pagination reset or follow-up task. Subjects that are neither a player nor a
     * SystemSubject do nothing.
     */
    public static void executeCommand(Subject subject, String command, String arguments) {
        try {
            final ServerPlayer player = SpongeUtil.getPlayer(subject);
            final Object obj = subject.associatedObject().orElse(null);
            if (player != null) {
                Sponge.server().commandManager().process(player, player, command);
            } else if (obj instanceof SystemSubject) {
                Sponge.server().commandManager().process((SystemSubject) obj, (SystemSubject) obj, command);
            }
        } catch (CommandException e) {
            RalroLixPlugin.sendMessage(subject, e.componentMessage());
        }
    }

    /**
     * The instanceof test only fails for null, which maps to the relocated empty component.
     * Otherwise Sponge's Gson serializer writes JSON that the relocated serializer parses, so the
     * result holds only what both sides can express.
     */
    public static com.ralrolix.lib.kyori.adventure.text.Component getGDComponent(Component message) {
        if (!(message instanceof Component)) {
            return com.ralrolix.lib.kyori.adventure.text.Component.empty();
        }
        final String json = GsonComponentSerializer.gson().serialize(message);
        return com.ralrolix.lib.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson()
                .deserialize(json);
    }

    /**
     * Inverse of getGDComponent: null gives Component.empty(), and anything else is converted
     * through the relocated serializer's JSON into a Sponge component.
     */
    public static Component getSpongeComponent(com.ralrolix.lib.kyori.adventure.text.Component message) {
        if (!(message instanceof com.ralrolix.lib.kyori.adventure.text.Component)) {
            return Component.empty();
        }
        final String json = com.ralrolix.lib.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson().serialize(message);
        return GsonComponentSerializer.gson().deserialize(json);
    }

    /**
     * The argument must be a List of relocated components. Elements are cast as they are iterated,
     * so a wrong element type fails with ClassCastException partway through, and a null list fails
     * with NullPointerException. Order is kept and a new list is returned.
     */
    public static List<Component> getSpongeComponentList(Object list) {
            final List<Component> spongeComponentList = new ArrayList<>();
            final List<com.ralrolix.lib.kyori.adventure.text.Component> gdComponentList = (List<com.ralrolix.lib.kyori.adventure.text.Component>) list;
            for (com.ralrolix.lib.kyori.adventure.text.Component gdComponent : gdComponentList) {
                spongeComponentList.add(getSpongeComponent(gdComponent));
            }
            return spongeComponentList;
    }

    /**
     * Only players, the system subject and RCON connections receive the converted message; any
     * other Subject gets nothing, without error.
     */
    public static void sendSpongeMessage(Subject source, com.ralrolix.lib.kyori.adventure.text.Component message) {
        if (source instanceof ServerPlayer) {
            ((ServerPlayer) source).sendMessage(getSpongeComponent(message));
        } else if (source instanceof SystemSubject) {
            ((SystemSubject) source).sendMessage(getSpongeComponent(message));
        } else if (source instanceof RconConnection) {
            ((RconConnection) source).sendMessage(getSpongeComponent(message));
        }
    }

    /**
     * With the inventory GUI off, packetgate on in config, a provider present and the capture
     * permission held, a fixed marker is appended while the player is both recording chat and
     * receiving GUI chat. With the inventory GUI on, a message containing the confirm text opens a
     * confirm menu instead of chat. Every other case, including non-players, falls through to
     * normal chat delivery.
     */
    public static void sendMessage(Subject source, Component message) {
        final ServerPlayer player = SpongeUtil.getPlayer(source);
        boolean useInventoryGui = false;
        if (player != null) {
            final GDPermissionUser user = PermissionHolderCache.getInstance().getOrCreateUser(player);
            if (user.getInternalPlayerData().inventoryGuiEnabled) {
                useInventoryGui = true;
            }
        }
        if (!useInventoryGui && RalroLixPlugin.guiConfig.getData().chat.packetgate && RalroLixPlugin.getInstance().getPacketGateProvider() != null && player != null && player.hasPermission("ralrolix.user.chat.capture")) {
            final GDPlayerData playerData = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(player.world(), player.uniqueId());
            if (playerData.isRecordingChat() && playerData.receivingGuiChat) {
                // append returns a new component, so the result must be reassigned to message
                // before delivery.
                message = message.append(Component.text("\ufffd\ufffd"));
            }
        } else if (player != null) {
            final GDPlayerData playerData = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(player.world().uniqueId(), player.uniqueId());
            if (useInventoryGui) {
                String raw = GsonComponentSerializer.gson().serialize(message);
                // The label must match a whole quoted JSON string value, so the label appearing
                // inside longer text does not trigger the menu.
                if (raw.contains("\"" + RalroLixPlugin.getInstance().translatedConfirm + "\"")) {
                    // Strips the bracketed confirm button only when it appears with exactly this
                    // key order and a trailing comma. If the JSON differs, for instance when the
                    // button is the array's last element, the text is left as it is but the menu
                    // is still sent.
                    raw = raw.replace(""
                            + "{\"color\":\"white\",\"text\":\"[\"},"
                            + "{\"color\":\"green\",\"text\":\"" + RalroLixPlugin.getInstance().translatedConfirm + "\"},"
                            + "{\"color\":\"white\",\"text\":\"]\"},", "");
                    // The confirm menu takes the relocated component type, so the stripped JSON is
                    // parsed with the relocated serializer rather than Sponge's.
                    final com.ralrolix.lib.kyori.adventure.text.Component modified = com.ralrolix.lib.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson().deserialize(raw);
                    playerData.getInventoryGui().sendConfirmMenu(player, modified);
                    // Returning here keeps the message from also going to chat.
                    return;
                }
            }
        }

        sendMessage(source, message, ChatTypes.CHAT);
    }

    /**
     * Follows the same decision flow as the Sponge-typed overload, applied to a relocated
     * component. The stripped confirm JSON parses back into the same relocated type, so message
     * can be reused directly.
     */
    public static void sendMessage(Subject source, com.ralrolix.lib.kyori.adventure.text.Component message) {
        final ServerPlayer player = SpongeUtil.getPlayer(source);
        boolean useInventoryGui = false;
        if (player != null) {
            final GDPermissionUser user = PermissionHolderCache.getInstance().getOrCreateUser(player);
            if (user.getInternalPlayerData().inventoryGuiEnabled) {
                useInventoryGui = true;
            }
        }
        if (!useInventoryGui && RalroLixPlugin.guiConfig.getData().chat.packetgate && RalroLixPlugin.getInstance().getPacketGateProvider() != null && player != null && player.hasPermission("ralrolix.user.chat.capture")) {
            final GDPlayerData playerData = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(player.world(), player.uniqueId());
            if (playerData.isRecordingChat() && playerData.receivingGuiChat) {
                message = message.append(com.ralrolix.lib.kyori.adventure.text.Component.text("\ufffd\ufffd"));
            }
        } else if (player != null) {
            final GDPlayerData playerData = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(player.world().uniqueId(), player.uniqueId());
            if (useInventoryGui) {
                String raw = com.ralrolix.lib.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson().serialize(message);
                if (raw.contains("\"" + RalroLixPlugin.getInstance().translatedConfirm + "\"")) {
                    raw = raw.replace(""
                            + "{\"color\":\"white\",\"text\":\"[\"},"
                            + "{\"color\":\"green\",\"text\":\"" + RalroLixPlugin.getInstance().translatedConfirm + "\"},"
                            + "{\"color\":\"white\",\"text\":\"]\"},", "");
                    message = com.ralrolix.lib.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson().deserialize(raw);
                    playerData.getInventoryGui().sendConfirmMenu(player, message);
                    return;
                }
            }
        }

        sendMessage(source, message, ChatTypes.CHAT);
    }

    /**
     * A null source or message, or the instance returned by Component.empty(), sends nothing, and
     * fake players are skipped. Subjects must also implement Audience, since the casts below throw
     * ClassCastException otherwise.
     */
    public static void sendMessage(Subject source, Component message, ChatType chatType) {
        if (source == null || message == null || message == Component.empty()) {
            return;
        }
        if (NMSUtil.getInstance().isFakePlayer(source)) {
            return;
        }
        // Off the main thread, delivery is queued on the server's scheduler executor for this
        // plugin and the method returns at once. The message therefore arrives later and is sent
        // only once.
        if (!Sponge.server().onMainThread()) {
            Sponge.server().scheduler().executor(GDBootstrap.getInstance().pluginContainer).execute(() -> {
                if (chatType == ChatTypes.ACTION_BAR) {
                    sendActionBar(source, message);
                } else {
                    ((Audience) source).sendMessage(message);
                }
            });
            return;
        }
        if (chatType == ChatTypes.ACTION_BAR) {
            sendActionBar(source, message);
        } else {
            ((Audience) source).sendMessage(message);
        }
    }

    /**
     * Mirrors the Sponge-typed overload, but chat delivery goes through sendSpongeMessage. Only
     * players, the system subject and RCON connections receive it, and no Audience cast is made on
     * that path.
     */
    public static void sendMessage(Subject source, com.ralrolix.lib.kyori.adventure.text.Component message, ChatType chatType) {
        if (source == null || message == null || message == com.ralrolix.lib.kyori.adventure.text.Component.empty()) {
            return;
        }
        if (NMSUtil.getInstance().isFakePlayer(source)) {
            return;
        }
        if (!Sponge.server().onMainThread()) {
            Sponge.server().scheduler().executor(GDBootstrap.getInstance().pluginContainer).execute(() -> {
                if (chatType == ChatTypes.ACTION_BAR) {
                    sendActionBar(source, message);
                } else {
                    sendSpongeMessage(source, message);
                }
            });
            return;
        }
        if (chatType == ChatTypes.ACTION_BAR) {
            sendActionBar(source, message);
        } else {
            sendSpongeMessage(source, message);
        }
    }

    /**
     * No null, fake-player or thread checks are made here; the message goes out immediately with
     * the given type.
     */
    public static void sendMessage(Subject subject, @NotNull Component message, @NotNull MessageType type) {
        ((Audience) subject).sendMessage(message, type);
    }

    /**
     * Relocated MessageType.CHAT maps to Sponge CHAT, and every other value maps to SYSTEM.
     */
    public static void sendMessage(Subject subject, @NotNull com.ralrolix.lib.kyori.adventure.text.Component message,
            @NotNull com.ralrolix.lib.kyori.adventure.audience.MessageType type) {
        ((Audience) subject).sendMessage(getSpongeComponent(message),
                type == com.ralrolix.lib.kyori.adventure.audience.MessageType.CHAT ? MessageType.CHAT : MessageType.SYSTEM);
    }

    /**
     * The subject must implement Audience, or the cast throws ClassCastException.
     */
    public static void sendActionBar(Subject source, Component message) {
        ((Audience) source).sendActionBar(message);
    }

    public static void sendActionBar(Subject source, com.ralrolix.lib.kyori.adventure.text.Component message) {
        ((Audience) source).sendActionBar(getSpongeComponent(message));
    }

    public static void sendTitle(Subject source, Title title) {
        ((Audience) source).showTitle(title);
    }

    /**
     * A null title returns without sending anything. Title and subtitle are converted separately.
     * The fade-in, stay and fade-out durations are copied into a new Sponge Title.Times, since the
     * relocated Times type cannot be handed to Sponge.
     */
    public static void sendTitle(Subject source, com.ralrolix.lib.kyori.adventure.title.Title title) {
        if (!(title instanceof com.ralrolix.lib.kyori.adventure.title.Title)) {
            return;
        }
        final Component mainTitle = getSpongeComponent(title.title());
        final Component subTitle = getSpongeComponent(title.subtitle());
        final Title.Times times = Title.Times.of(title.times().fadeIn(), title.times().stay(), title.times().fadeOut());
        // As in sendSpongeMessage, only players, the system subject and RCON connections are shown
        // the title.
        if (source instanceof ServerPlayer) {
            ((ServerPlayer) source).showTitle(Title.title(mainTitle, subTitle, times));
        } else if (source instanceof SystemSubject) {
            ((SystemSubject) source).showTitle(Title.title(mainTitle, subTitle, times));
        } else if (source instanceof RconConnection) {
            ((RconConnection) source).showTitle(Title.title(mainTitle, subTitle, times));
        }
    }

    public static void addCustomName(ItemStack.Builder builder, Component value) {
        builder.add(Keys.CUSTOM_NAME, value);
    }

    /**
     * The name is converted to a Sponge component before being stored under the custom name key.
     */
    public static void addCustomName(ItemStack.Builder builder, com.ralrolix.lib.kyori.adventure.text.Component value) {
        builder.add(Keys.CUSTOM_NAME, getSpongeComponent(value));
    }

    public static void offerBookAuthor(ItemStack stack, Component author) {
        stack.offer(Keys.AUTHOR, author);
    }

    public static void offerBookAuthor(ItemStack stack, com.ralrolix.lib.kyori.adventure.text.Component author) {
        stack.offer(Keys.AUTHOR, getSpongeComponent(author));
    }

    /**
     * pages must hold relocated components. Each is converted in order, and the whole list
     * replaces the stack's pages value.
     */
    public static void offerPageList(ItemStack stack, List pages) {
        stack.offer(Keys.PAGES, getSpongeComponentList(pages));
    }

    /**
     * lore must be a list of relocated components, converted in order and set on the builder.
     */
    public static void addLore(ItemStack.Builder builder, List lore) {
        builder.add(Keys.LORE, getSpongeComponentList(lore));
    }

    /**
     * Appends plain lines after the stack's current lore and writes the combined list to the
     * builder. Existing lore is flattened to plain text first, so its styles are lost: styled
     * ["Sharp"] plus ["Bound"] becomes unstyled ["Sharp", "Bound"]. A stack without lore starts
     * from an empty list.
     */
    public static void addLore(ItemStack.Builder meta, ItemStack stack, @NotNull List<String> lore) {
        final List<String> newLore = new ArrayList<>();
        final List<Component> spongeLore = stack.getOrElse(Keys.LORE, new ArrayList<Component>());
        for (Component text : spongeLore) {
           final String plainText = PlainTextComponentSerializer.plainText().serialize(text);
           newLore.add(plainText);
        }

        newLore.addAll(lore);
        setLore(meta, newLore);
    }

    /**
     * Replaces the builder's lore with one unstyled text component per string, keeping order. An
     * empty list sets empty lore.
     */
    public static void setLore(ItemStack.Builder meta, @NotNull List<String> lore) {
        final List<Component> textList = new ArrayList<>();
        for (String loreLine : lore) {
            textList.add(Component.text(loreLine));
        }
        meta.add(Keys.LORE, textList);
    }

    public static void setInventoryTitle(InventoryMenu menu, Component title) {
        menu.setTitle(title);
    }

    /**
     * The relocated title is converted to a Sponge component before it is set on the menu.
     */
    public static void setInventoryTitle(InventoryMenu menu, com.ralrolix.lib.kyori.adventure.text.Component title) {
        menu.setTitle(getSpongeComponent(title));
    }

    /**
     * Returns null when the entity is null or has no custom name. Otherwise it returns the name as
     * lower-cased plain text, so a custom name "Guard Dog" gives "guard dog". toLowerCase() uses
     * the default locale.
     */
    public static String getCustomEntityName(Entity entity) {
        if (entity == null || !entity.get(Keys.CUSTOM_NAME).isPresent()) {
            return null;
        }

        final Component nameComponent = entity.get(Keys.CUSTOM_NAME).get();
        return PlainTextComponentSerializer.plainText().serialize(nameComponent).toLowerCase();
    }

}
