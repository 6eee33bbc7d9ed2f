// Replacement, written for this plug-in, of the inventory-menu library its menus are written for, on Sponge types.
package com.ralrolix.lib.triumphteam.gui.guis;

import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.triumphteam.gui.components.util.Legacy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.api.Game;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.data.Keys;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.item.inventory.container.ClickContainerEvent;
import org.spongepowered.api.item.inventory.Container;
import org.spongepowered.api.item.inventory.Inventory;
import org.spongepowered.plugin.PluginContainer;

// A menu of 9-slot rows shown through a Sponge inventory. Rows and columns count from 1.
public abstract class BaseGui {

    // The menu of this library each player has open: clicks are routed with it.
    private static final Map<UUID, BaseGui> OPEN_GUIS = new ConcurrentHashMap<>();
    private static final Object LISTENER_LOCK = new Object();
    // The game the click listener is registered with; a host started anew in the same JVM gets its own.
    private static Game listenerGame;

    private final int rows;
    private final boolean interactionsDisabled;
    // Items placed in fixed slots (by setItem, and by addItem on a plain menu); guarded by this.
    final Map<Integer, GuiItem> slotItems = new HashMap<>();
    private final Map<UUID, ServerPlayer> viewers = new ConcurrentHashMap<>();
    private volatile Component title;
    // Slot -> item as last drawn, read by clicks.
    private volatile Map<Integer, GuiItem> shownItems = Collections.emptyMap();
    // Created on the first open and kept, so a reopened menu keeps its state; written under this.
    private volatile Inventory inventory;
    private volatile GuiAction<ClickContainerEvent> defaultClickAction;
    private volatile GuiAction<ServerPlayer> openGuiAction;
    private volatile GuiAction<ServerPlayer> closeGuiAction;

    BaseGui(int rows, Component title, boolean interactionsDisabled) {
        this.rows = rows;
        this.title = title;
        this.interactionsDisabled = interactionsDisabled;
    }

    // Runs first on every click in the menu, whatever the slot.
    public void setDefaultClickAction(GuiAction<ClickContainerEvent> action) {
        this.defaultClickAction = action;
    }

    // Runs inside open(), after the inventory is shown, with the player it opened for.
    public void setOpenGuiAction(GuiAction<ServerPlayer> action) {
        this.openGuiAction = action;
    }

    // Runs when a player who has this menu open gets it closed by close() or gets another menu of this library.
    public void setCloseGuiAction(GuiAction<ServerPlayer> action) {
        this.closeGuiAction = action;
    }

    public void setItem(int row, int col, GuiItem item) {
        if (row < 1 || row > this.rows || col < 1 || col > 9) {
            throw new IllegalArgumentException("No slot at row " + row + ", column " + col + " in a menu of " + this.rows + " rows");
        }
        requireItem(item);
        synchronized (this) {
            this.slotItems.put((row - 1) * 9 + (col - 1), item);
        }
    }

    public abstract void addItem(GuiItem item);

    // The items to show now, by slot; called with the lock held.
    abstract Map<Integer, GuiItem> layout();

    int capacity() {
        return this.rows * 9;
    }

    public void open(ServerPlayer player) {
        registerListener();
        final Inventory shown;
        synchronized (this) {
            if (this.inventory == null) {
                this.inventory = Inventory.builder().grid(9, this.rows).completeStructure().plugin(plugin()).build();
            }
            this.redraw();
            shown = this.inventory;
        }
        final UUID uniqueId = player.uniqueId();
        final BaseGui previous = OPEN_GUIS.get(uniqueId);
        final boolean closesPrevious = previous != null && previous != this && previous.isViewedBy(player);
        if (!player.openInventory(shown, Legacy.toSponge(this.title)).isPresent()) {
            return;
        }
        this.viewers.put(uniqueId, player);
        final BaseGui replaced = OPEN_GUIS.put(uniqueId, this);
        if (replaced != null && replaced != this) {
            replaced.viewers.remove(uniqueId);
            if (closesPrevious && replaced == previous) {
                replaced.runCloseAction(player);
            }
        }
        final GuiAction<ServerPlayer> action = this.openGuiAction;
        if (action != null) {
            action.execute(player);
        }
    }

    // Closes the player's inventory; the menu of this library it showed runs its close action.
    public void close(ServerPlayer player) {
        final UUID uniqueId = player.uniqueId();
        final BaseGui open = OPEN_GUIS.get(uniqueId);
        final boolean wasShown = open != null && open.isViewedBy(player);
        player.closeInventory();
        if (open != null && OPEN_GUIS.remove(uniqueId, open)) {
            open.viewers.remove(uniqueId);
            if (wasShown) {
                open.runCloseAction(player);
            }
        }
    }

    // Redraws from the items' live stacks and shows the inventory again to its viewers.
    public void update() {
        final Inventory shown;
        synchronized (this) {
            this.redraw();
            shown = this.inventory;
        }
        if (shown == null) {
            return;
        }
        for (ServerPlayer viewer : this.viewers.values()) {
            if (this.isViewedBy(viewer)) {
                viewer.openInventory(shown, Legacy.toSponge(this.title));
            } else {
                this.viewers.remove(viewer.uniqueId(), viewer);
            }
        }
    }

    // The title as a §-coded string; kept for later opens.
    public void updateTitle(String title) {
        this.title = Legacy.SERIALIZER.deserialize(title);
        this.update();
    }

    // Writes the layout into the inventory; called with the lock held.
    void redraw() {
        final Map<Integer, GuiItem> layout = Collections.unmodifiableMap(this.layout());
        this.shownItems = layout;
        if (this.inventory == null) {
            return;
        }
        this.inventory.clear();
        for (Map.Entry<Integer, GuiItem> entry : layout.entrySet()) {
            this.inventory.set(entry.getKey(), entry.getValue().getItemStack());
        }
    }

    static void requireItem(GuiItem item) {
        if (item == null) {
            throw new IllegalArgumentException("A menu item cannot be null");
        }
    }

    private boolean isShownIn(Container container) {
        final Inventory shown = this.inventory;
        return shown != null && container.viewed().contains(shown);
    }

    private boolean isViewedBy(ServerPlayer player) {
        final Optional<Container> container = player.openInventory();
        return container.isPresent() && this.isShownIn(container.get());
    }

    private void runCloseAction(ServerPlayer player) {
        final GuiAction<ServerPlayer> action = this.closeGuiAction;
        if (action != null) {
            action.execute(player);
        }
    }

    // Default action first, then the clicked slot's own action.
    private void click(ClickContainerEvent event) {
        GuiItem item = null;
        if (!event.transactions().isEmpty()) {
            final int slot = event.transactions().get(0).slot().get(Keys.SLOT_INDEX).orElse(-1);
            item = this.shownItems.get(slot);
        }
        if (this.interactionsDisabled) {
            event.setCancelled(true);
        }
        final GuiAction<ClickContainerEvent> defaultAction = this.defaultClickAction;
        if (defaultAction != null) {
            defaultAction.execute(event);
        }
        if (item != null && item.getAction() != null) {
            item.getAction().execute(event);
        }
    }

    private static PluginContainer plugin() {
        return Sponge.pluginManager().plugins().iterator().next();
    }

    private static void registerListener() {
        synchronized (LISTENER_LOCK) {
            final Game game = Sponge.game();
            if (listenerGame != game) {
                OPEN_GUIS.clear();
                Sponge.eventManager().registerListeners(plugin(), new ClickListener());
                listenerGame = game;
            }
        }
    }

    // Registered once per game, on the first open.
    public static final class ClickListener {

        @Listener
        public void onClick(ClickContainerEvent event) {
            final Optional<ServerPlayer> player = event.cause().first(ServerPlayer.class);
            if (!player.isPresent()) {
                return;
            }
            final BaseGui gui = OPEN_GUIS.get(player.get().uniqueId());
            if (gui != null && gui.isShownIn(event.container())) {
                gui.click(event);
            }
        }
    }
}
