// Part of the Sponge server stand-in used to run the plug-in here; not a real server.
package standin.sponge;

import net.kyori.adventure.text.Component;
import org.spongepowered.api.data.Keys;
import org.spongepowered.api.data.Transaction;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Cause;
import org.spongepowered.api.event.EventContext;
import org.spongepowered.api.event.SpongeEventFactory;
import org.spongepowered.api.event.item.inventory.container.ClickContainerEvent;
import org.spongepowered.api.item.inventory.Container;
import org.spongepowered.api.item.inventory.Inventory;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.item.inventory.ItemStackSnapshot;
import org.spongepowered.api.item.inventory.Slot;
import org.spongepowered.api.item.inventory.transaction.InventoryTransactionResult;
import org.spongepowered.api.item.inventory.transaction.SlotTransaction;
import org.spongepowered.plugin.PluginContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Menu inventories (Inventory.builder().grid(9, rows)...), the container a player views them in
 * (the menu's slots, then the 36 slots of the player's own inventory), slots, and the click events.
 */
final class HostInventories {

    static final int PLAYER_SLOTS = 36;

    private HostInventories() {
    }

    static final class InventoryState {
        final ItemStack[] items;
        PluginContainer plugin;
        UUID identity;

        InventoryState(final int capacity) {
            this.items = new ItemStack[capacity];
        }

        boolean filled(final int index) {
            return this.items[index] != null && !HostData.state(this.items[index]).isEmpty();
        }

        ItemStack peek(final int index) {
            return this.filled(index) ? this.items[index].copy() : HostData.emptyStack();
        }

        @Override
        public String toString() {
            return "Inventory{" + this.items.length + " slots" + (this.plugin == null ? "" : ", " + this.plugin.metadata().id()) + "}";
        }
    }

    static InventoryState state(final Inventory inventory) {
        return (InventoryState) Proxies.stateOf(inventory);
    }

    static Inventory.Builder builder() {
        final int[] size = {0};
        return Proxies.create(Inventory.Builder.BuildingStep.class, "Inventory.Builder", (proxy, method, args) -> {
            switch (method.getName()) {
                case "grid":
                    size[0] += (int) args[0] * (int) args[1];
                    return proxy;
                case "slots":
                    size[0] += (int) args[0];
                    return proxy;
                case "reset":
                    size[0] = 0;
                    return proxy;
                case "completeStructure":
                    return endStep(new InventoryState(size[0]));
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    private static Inventory.Builder.EndStep endStep(final InventoryState s) {
        return Proxies.create(Inventory.Builder.EndStep.class, "Inventory.Builder.EndStep", (proxy, method, args) -> {
            switch (method.getName()) {
                case "plugin":
                    s.plugin = (PluginContainer) args[0];
                    return proxy;
                case "identity":
                    s.identity = (UUID) args[0];
                    return proxy;
                case "build":
                    return inventory(s);
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    private static InventoryTransactionResult result(final InventoryTransactionResult.Type type) {
        // The result answers only type, so callers get no slot transactions or rejected items from
        // it, unlike a Sponge transaction result.
        return Proxies.create(InventoryTransactionResult.class, "InventoryTransactionResult{" + type + "}",
                (proxy, method, args) -> method.getName().equals("type") ? type : Proxies.UNHANDLED);
    }

    private static Inventory inventory(final InventoryState s) {
        return Proxies.create(Inventory.class, s, (proxy, method, args) -> {
            switch (method.getName()) {
                case "capacity":
                    return s.items.length;
                case "set":
                    if (args.length != 2) {
                        return Proxies.UNHANDLED;
                    }
                    final int index = (int) args[0];
                    if (index < 0 || index >= s.items.length) {
                        return result(InventoryTransactionResult.Type.NO_SLOT);
                    }
                    s.items[index] = ((ItemStack) args[1]).copy();
                    return result(InventoryTransactionResult.Type.SUCCESS);
                case "peekAt":
                    final int at = (int) args[0];
                    return at < 0 || at >= s.items.length ? Optional.empty() : Optional.of(s.peek(at));
                case "clear":
                    java.util.Arrays.fill(s.items, null);
                    return null;
                case "slot":
                    final int slot = (int) args[0];
                    return slot < 0 || slot >= s.items.length ? Optional.empty() : Optional.of(slot(s, slot));
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    // A slot of a container: the menu's slot at that index, or beyond the menu's slots one of the
    // player's own inventory, shown empty.
    private static Slot slot(final InventoryState menu, final int index) {
        final boolean inMenu = index < menu.items.length;
        return Proxies.create(Slot.class, "Slot{" + index + "}", (proxy, method, args) -> {
            switch (method.getName()) {
                case "get":
                    if (args.length == 1 && args[0] instanceof org.spongepowered.api.data.Key) {
                        return args[0].equals(Keys.SLOT_INDEX) ? Optional.of(index) : Optional.empty();
                    }
                    return Proxies.UNHANDLED;
                case "peek":
                    // This reads the stored copy, so a stack changed after peek never reaches the
                    // menu.
                    return inMenu ? menu.peek(index) : HostData.emptyStack();
                case "viewedSlot":
                    return proxy;
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    static final class ContainerState {
        final Inventory inventory;
        final ServerPlayer viewer;
        final Component title;
        boolean open = true;

        ContainerState(final Inventory inventory, final ServerPlayer viewer, final Component title) {
            this.inventory = inventory;
            this.viewer = viewer;
            this.title = title;
        }

        @Override
        public String toString() {
            return "Container{" + Text.plain(this.title) + ", " + this.viewer.name() + (this.open ? "" : ", closed") + "}";
        }
    }

    static ContainerState state(final Container container) {
        return (ContainerState) Proxies.stateOf(container);
    }

    // Opens a menu for a player and prints it: title, then each filled slot.
    static Container open(final SpongeHost host, final ServerPlayer viewer, final Inventory inventory, final Component title) {
        final InventoryState menu = state(inventory);
        if (menu == null) {
            throw new IllegalArgumentException("Sponge stand-in can only open inventories from Inventory.builder(): " + inventory);
        }
        final ContainerState s = new ContainerState(inventory, viewer, title);
        final List<String> lines = new ArrayList<>();
        lines.add("[" + viewer.name() + " menu] " + Text.render(title));
        for (int i = 0; i < menu.items.length; i++) {
            if (menu.filled(i)) {
                lines.add("  " + i + ": " + HostData.describe(menu.items[i]));
            }
        }
        host.print(lines);
        return Proxies.create(Container.class, s, (proxy, method, args) -> {
            switch (method.getName()) {
                case "viewed":
                    return List.of(s.inventory);
                case "capacity":
                    return menu.items.length + PLAYER_SLOTS;
                case "isOpen":
                    return s.open;
                case "viewer":
                    return s.viewer;
                case "slot":
                    final int index = (int) args[0];
                    // The slots past the menu's own cover 36 indices here, but nothing of the
                    // player's real inventory is read through them.
                    return index < 0 || index >= menu.items.length + PLAYER_SLOTS ? Optional.empty() : Optional.of(slot(menu, index));
                default:
                    return Proxies.UNHANDLED;
            }
        });
    }

    // Posts the ClickContainerEvent of a click on a slot of the player's open container.
    static void click(final SpongeHost host, final ServerPlayer player, final Container container, final int index, final String kind) {
        final InventoryState menu = state(state(container).inventory);
        final Slot slot = slot(menu, index);
        final ItemStackSnapshot original = index < menu.items.length && menu.filled(index) ? menu.items[index].createSnapshot() : HostData.emptySnapshot();
        // For every click kind the slot's transaction ends empty and the cursor stays empty on
        // both sides, and the menu's item is left in place. On Sponge these transactions reflect
        // the items the click actually moved.
        final List<SlotTransaction> transactions = List.of(new SlotTransaction(slot, original, HostData.emptySnapshot()));
        final Transaction<ItemStackSnapshot> cursor = new Transaction<>(HostData.emptySnapshot(), HostData.emptySnapshot());
        // The cause holds only the player, with an empty context, rather than what Sponge's cause
        // stack would hold at that moment.
        final Cause cause = Cause.of(EventContext.empty(), player);
        final ClickContainerEvent event;
        switch (kind) {
            case "left":
                event = SpongeEventFactory.createClickContainerEventPrimary(cause, container, cursor, Optional.of(slot), transactions);
                break;
            case "right":
                event = SpongeEventFactory.createClickContainerEventSecondary(cause, container, cursor, Optional.of(slot), transactions);
                break;
            case "shift-left":
                event = SpongeEventFactory.createClickContainerEventShiftPrimary(cause, container, cursor, Optional.of(slot), transactions);
                break;
            case "shift-right":
                event = SpongeEventFactory.createClickContainerEventShiftSecondary(cause, container, cursor, Optional.of(slot), transactions);
                break;
            default:
                throw new IllegalArgumentException("click kind must be left, right, shift-left or shift-right: " + kind);
        }
        host.events().post(event);
    }
}
