/*
 * Exercises the inventory menus through scripted joins, teleports, commands and slot clicks,
 * comparing the printed text of each opened menu. Two helpers pick menus out of the captured
 * output. A title line is a bracketed name followed by "menu", and the slot lines after it are
 * indented by two spaces. The tests cover which icons a player sees by permission and trust,
 * command paging, the confirm menu, the back history, which clicks get cancelled, and how icon
 * item ids are resolved. The nested command classes are registered only by the paging test.
 */
package com.ralrolix.gui.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.configuration.category.InventoryGuiCategory;
import com.ralrolix.lib.aikar.commands.BaseCommand;
import com.ralrolix.lib.aikar.commands.annotation.CommandAlias;
import com.ralrolix.lib.aikar.commands.annotation.CommandPermission;
import com.ralrolix.lib.aikar.commands.annotation.Description;
import com.ralrolix.lib.aikar.commands.annotation.Subcommand;
import com.ralrolix.lib.kyori.adventure.text.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.data.Transaction;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Cause;
import org.spongepowered.api.event.EventContext;
import org.spongepowered.api.event.SpongeEventFactory;
import org.spongepowered.api.event.item.inventory.container.ClickContainerEvent;
import org.spongepowered.api.item.ItemTypes;
import org.spongepowered.api.item.inventory.Container;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.item.inventory.ItemStackSnapshot;
import org.spongepowered.api.item.inventory.Slot;
import org.spongepowered.api.item.inventory.transaction.SlotTransaction;

class InventoryGuiTest extends PluginTestBase {

    /** The last menu printed: its title line and slot lines, or its closing line. */
    static String lastMenu(List<String> lines) {
        // Scans backwards from the last line to the newest title line. If nothing matches, the
        // index drops below zero and get throws, so callers must pass output in which at least one
        // menu or closing line was printed.
        int at = lines.size() - 1;
        while (!lines.get(at).matches("\\[\\S+ menu.*")) {
            at--;
        }
        final StringBuilder menu = new StringBuilder(lines.get(at));
        // A closing line such as "[Alice menu closed]" also matches the title pattern but has no
        // indented lines after it, so it comes back alone.
        while (++at < lines.size() && lines.get(at).startsWith("  ")) {
            menu.append('\n').append(lines.get(at));
        }
        return menu.toString();
    }

    /** The title lines of the menus printed, in order. */
    static List<String> titles(List<String> lines) {
        final List<String> titles = new ArrayList<>();
        // Uses the same pattern as lastMenu, so closing lines are counted as titles too, which
        // lets a sequence end with "[Alice menu closed]".
        lines.stream().filter(line -> line.matches("\\[\\S+ menu.*")).forEach(titles::add);
        return titles;
    }

    @Test
    void mainMenuShowsTheIconsTheTrustCheckAndNodesAllow() {
        // The server icon and its command are configured before any menu opens, so Alice's main
        // menu shows the icon at slot 17.
        final InventoryGuiCategory config = RalroLixPlugin.getGuiConfig().getData().inventory;
        config.serverIcon = Icon.builder().id("mycelium").title(Component.text("Server")).build();
        config.serverCommand = "gd claim create chunk";
        final String alice = lastMenu(exec("join Alice op", "tp 40 64 40", "/gd gui"));
        for (String icon : List.of("1: Claim", "2: Commands", "3: Flags", "4: Options", "5: Player", "6: Wiki", "9: Back", "17: Server")) {
            assertTrue(alice.contains(icon), alice);
        }
        // The configured command runs as Alice and claims the chunk holding 40, 40, which starts
        // at 32, 32. Slot 9 is the main menu's back icon, and with no earlier menu it closes the
        // GUI.
        assertHas(exec("click 17"), "[Alice] Claim created from 32, 0, 32");
        assertHas(exec("click 9"), "[Alice menu closed]");

        // Bedrock holds only the gui node and stands at 33, 33 inside Alice's new claim, so
        // opening is refused for lack of accessor trust and no title is printed.
        exec("join .Bedrock", "grant ralrolix.user.claim.command.gui", "tp 33 64 33");
        final List<String> untrusted = exec("/gd gui");
        assertHas(untrusted, "[.Bedrock] You need accessor trust in Alice's claim to do that.");
        assertTrue(titles(untrusted).isEmpty());
        // With the info.others and flag.base nodes added, an unknown identifier argument is
        // reported instead of a menu being opened.
        assertHas(exec("grant ralrolix.user.claim.command.info.others", "grant ralrolix.user.claim.command.flag.base", "/gd gui nosuch"),
                "[.Bedrock] No claim was found with the identifier nosuch.");
        // Inside Alice's claim the menu now opens without Flags or Options. Away from it, at 100,
        // 100, the flag node adds Flags while Options stays hidden.
        assertEquals("[.Bedrock menu] Claim menu\n  1: Claim | Manage the claim you stand in\n  2: Commands | Lists the commands you can use\n"
                + "  5: Player | Your claim blocks, limits and trust\n  6: Wiki | Get a link to the wiki\n  9: Back | Return to the previous menu\n"
                + "  17: Server", lastMenu(exec("/gd gui")));
        final String withFlagNode = lastMenu(exec("tp 100 64 100", "/gd gui"));
        assertTrue(withFlagNode.contains("3: Flags") && !withFlagNode.contains("Options"), withFlagNode);
    }

    @Test
    void claimMenuRunsItsCommandsAndShowsIconsByPermission() {
        // Slot 1 of the main menu opens the claim submenu. For an op at 40, 40 with no claim,
        // every icon shows and Debug starts at false.
        final String menu = lastMenu(exec("join Alice op", "tp 40 64 40", "/gd gui", "click 1"));
        assertEquals("[Alice menu] Claim\n  0: Abandon | Abandon this claim\n  1: Create | Claim the chunk you stand in\n"
                + "  2: Claim groups | Join or leave a claim group\n  3: Claim info | Name, type, owner and greeting\n"
                + "  4: Claim list | The claims you own\n  5: Snapshots | Save and restore claim snapshots\n  6: Debug | Status: false\n"
                + "  9: Back | Return to the previous menu", menu);
        // The debug icon toggles recording and reopens the claim submenu, so its status text flips
        // with each click.
        List<String> out = exec("click 6");
        assertHas(out, "[Alice] Debug recording started.");
        assertTrue(lastMenu(out).contains("6: Debug | Status: true"));
        assertTrue(lastMenu(exec("click 6")).contains("6: Debug | Status: false"));
        // Create claims the chunk 32..47 with full height and returns to the main claim menu. The
        // later sequence reaches Abandon at slot 0 of the submenu and removes that claim again.
        out = exec("click 1");
        assertHas(out, "[Alice] Claim created from 32, 0, 32 to 47, 255, 47.");
        assertTrue(lastMenu(out).startsWith("[Alice menu] Claim menu"));
        assertHas(exec("/gd gui", "/gd gui", "click 1", "click 0"), "[Alice] You abandoned the claim");

        // A player holding only the gui node sees nothing but Abandon and Back in the claim
        // submenu.
        assertEquals("[.Bedrock menu] Claim\n  0: Abandon | Abandon this claim\n  9: Back | Return to the previous menu",
                lastMenu(exec("join .Bedrock", "grant ralrolix.user.claim.command.gui", "tp 100 64 100", "/gd gui", "click 1")));
    }

    /** Three more subcommands, so that the command menu has a second page. */
    @CommandAlias("gd")
    @CommandPermission("ralrolix.user.claim.command.gui")
    public static class ExtraCommands extends BaseCommand {
        /**
         * The bodies stay empty because the test never runs these commands. It only checks how
         * their paths, descriptions and class permission are listed in the command menu.
         */
        @Subcommand("zz one")
        @Description("Extra one.")
        public void one(ServerPlayer player) {
        }

        @Subcommand("zz two")
        @Description("Extra two.")
        public void two(ServerPlayer player) {
        }

        @Subcommand("zz three")
        @Description("Extra three.")
        public void three(ServerPlayer player) {
        }
    }

    /**
     * Repeats the "zz two" path in upper case without a permission. The second page lists "zz two"
     * once, with the first description, so the repeat adds no entry.
     */
    @CommandAlias("gd")
    public static class RepeatedCommand extends BaseCommand {
        @Subcommand("ZZ TWO")
        @Description("Extra two again.")
        public void twoAgain(ServerPlayer player) {
        }
    }

    @Test
    void commandMenuListsPermittedCommandsSortedEighteenAPage() {
        // Registration happens before the menu opens, and the three extra commands push the sorted
        // list past the eighteen entries that fit on one page.
        RalroLixPlugin.getInstance().getCommandManager().registerCommand(new ExtraCommands());
        RalroLixPlugin.getInstance().getCommandManager().registerCommand(new RepeatedCommand());
        // Slot 2 of the main menu opens the command menu. Entries fill slots 0 to 17 sorted by
        // path, and slot 22 shows the current page.
        final String first = lastMenu(exec("join Alice op", "/gd gui", "click 2"));
        assertTrue(first.contains(": /gd gui | Command : gui | Description : Switches your claim menus | between chat and inventory."
                + " | Arguments : [identifier] | Permission : ralrolix.user.claim.command.gui"), first);
        assertTrue(first.contains("  0: /gd abandon claim |") && first.contains("  1: /gd claim create chunk |")
                && first.contains("  17: /gd zz three |") && first.contains("  22: Current page\n"), first);
        // Slot 23 turns to the next page, where the nineteenth entry lands in slot 0 and the page
        // text shows x2. Slot 21 turns back and must produce the identical first page.
        final String second = lastMenu(exec("click 23"));
        assertTrue(second.contains("  0: /gd zz two | Command : zz two | Description : Extra two. |") && !second.contains("  1: /gd")
                && second.contains("  22: Current page x2"), second);
        assertEquals(first, lastMenu(exec("click 21")));

        // Bob has only the gui node, so his list omits the permission text and any command he
        // cannot use.
        final String bob = lastMenu(exec("join Bob", "grant ralrolix.user.claim.command.gui", "/gd gui", "click 2"));
        assertTrue(bob.contains("/gd gui | Command : gui") && !bob.contains("Permission") && !bob.contains("/gd claim create"), bob);
    }

    @Test
    void confirmMessageOpensAYesNoMenuInsteadOfChat() {
        // The GUI is opened first so that the confirmation that /cfr asks for appears as a yes/no
        // menu instead of a chat message.
        exec("join Alice op", "tp 1 64 1", "/gd claim create chunk", "/gd gui");
        List<String> out = exec("/cfr");
        assertTrue(lastMenu(out).startsWith("[Alice menu] Confirm?\n  2: Confirm | This resets every flag of this | claim to its default. Are you | sure?")
                && lastMenu(out).endsWith("\n  6: Cancel"), lastMenu(out));
        assertFalse(joined(out).contains("[Alice] This resets"));
        // Cancel at slot 6 goes back to the claim menu without resetting anything. Confirm at slot
        // 2 runs the reset and also returns there.
        out = exec("click 6");
        assertTrue(lastMenu(out).startsWith("[Alice menu] Claim menu") && !joined(out).contains("reset"));
        out = exec("/cfr", "click 2");
        assertHas(out, "[Alice] The flags of this claim were reset to their defaults.");
        assertTrue(lastMenu(out).startsWith("[Alice menu] Claim menu"));
    }

    @Test
    void backButtonsReturnToTheMenuBefore() {
        // Each click's resulting title is recorded. In the command menu, back is at slot 18. The
        // snapshot menu opens a second menu with the same title, whose back is also at slot 18.
        // Each back returns one level, and back on the main claim menu closes the GUI.
        exec("join Alice op", "tp 1 64 1", "/gd claim create chunk");
        assertEquals(List.of("[Alice menu] Claim menu", "[Alice menu] Player", "[Alice menu] Trusted players", "[Alice menu] Player",
                "[Alice menu] Claim menu", "[Alice menu] Command", "[Alice menu] Claim menu", "[Alice menu] Claim", "[Alice menu] Snapshot",
                "[Alice menu] Snapshot", "[Alice menu] Snapshot", "[Alice menu] Claim", "[Alice menu] Claim menu", "[Alice menu closed]"),
                titles(exec("/gd gui", "click 5", "click 1", "click 9", "click 9", "click 2", "click 18", "click 1", "click 5", "click 1",
                        "click 18", "click 9", "click 9", "click 9")));
    }

    @Test
    void historyMovesAReopenedMenuToTheTopAndClosesOnItsLastEntry() {
        // The debug icon reopens the claim menu: back then goes to the main menu, not to the older claim menu.
        assertEquals(List.of("[Alice menu] Claim menu", "[Alice menu] Claim", "[Alice menu] Claim", "[Alice menu] Claim",
                "[Alice menu] Claim menu", "[Alice menu closed]"),
                titles(exec("join Alice op", "/gd gui", "click 1", "click 6", "click 6", "click 9", "click 9")));
        // With the confirm menu as the only entry, its cancel closes it.
        assertEquals(List.of("[Alice menu] Confirm?", "[Alice menu closed]"), titles(exec("tp 1 64 1", "/gd claim create chunk", "/cfr", "click 6")));
    }

    @Test
    void defaultClickActionCancelsClicksInTheMenuSlotsOnly() {
        // The main menu fills 18 slots, so container indices from 18 up to 53 belong to the
        // player's own inventory. Only clicks in the menu slots are expected to be cancelled.
        exec("join Alice op", "/gd gui");
        final ServerPlayer player = Sponge.server().player("Alice").get();
        final Container container = player.openInventory().get();
        for (int index : new int[] {0, 17, 18, 53}) {
            final Slot slot = container.slot(index).get();
            // A primary click event is built by hand with empty item snapshots and passed straight
            // to the static handler, not posted through the event bus.
            final ClickContainerEvent event = SpongeEventFactory.createClickContainerEventPrimary(Cause.of(EventContext.empty(), player),
                    container, new Transaction<>(ItemStackSnapshot.empty(), ItemStackSnapshot.empty()), Optional.of(slot),
                    List.of(new SlotTransaction(slot, ItemStackSnapshot.empty(), ItemStackSnapshot.empty())));
            InventoryGui.processDefaultClickAction(event);
            assertEquals(index < 18, event.isCancelled(), "slot " + index);
        }
    }

    @Test
    void iconMaterialResolvesBareNamespacedAndUnknownIds() {
        // A bare id resolves in the minecraft namespace and keeps the icon's quantity. An id that
        // resolves to no item type falls back to the given default with quantity 1, so the
        // requested 5 is dropped.
        final InventoryGui gui = new InventoryGui();
        final ItemStack bare = gui.getIconMaterial(Icon.builder().id("diamond").quantity(2).build(), ItemTypes.STONE);
        assertTrue(bare.type() == ItemTypes.DIAMOND.get() && bare.quantity() == 2);
        assertTrue(gui.getIconMaterial(Icon.builder().id("minecraft:gold_ingot").build(), ItemTypes.STONE).type() == ItemTypes.GOLD_INGOT.get());
        final ItemStack unknown = gui.getIconMaterial(Icon.builder().id("nosuch:gold_ingot").quantity(5).build(), ItemTypes.STONE);
        assertTrue(unknown.type() == ItemTypes.STONE.get() && unknown.quantity() == 1);
    }
}
