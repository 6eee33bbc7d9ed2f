/*
 * Drives the plug-in in a test host and checks that KyoriUtil and RalroLixPlugin accept both the
 * plug-in's relocated Adventure components and Sponge's own, converting between them for chat,
 * action bars, titles, item names, lore, books, menu titles and entity names. Players are added
 * with host lines through exec. Code that must run inside the server is passed to host.exec, whose
 * returned list holds each line a receiver got, tagged with its name and, for output that is not
 * chat, its kind. Reflection proxies stand in for a player, an inventory menu and a permission
 * subject, so the test can see exactly which methods the utilities call on them.
 */
package com.ralrolix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.ChatTypes;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.event.HoverEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.lib.kyori.adventure.title.Title;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.data.Keys;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.item.ItemTypes;
import org.spongepowered.api.item.inventory.ItemStack;
import org.spongepowered.api.item.inventory.menu.InventoryMenu;
import org.spongepowered.api.service.permission.Subject;

class KyoriUtilTest extends PluginTestBase {

    // Sponge's own (not relocated) components.
    private static net.kyori.adventure.text.Component sText(String text) {
        return net.kyori.adventure.text.Component.text(text);
    }

    /**
     * Runs a host line such as "join Ann op" and looks up the player named by its second word,
     * here "Ann"; Optional.get throws if the line did not bring that player online.
     */
    private ServerPlayer join(String line) {
        exec(line);
        return Sponge.server().player(line.split(" ")[1]).get();
    }

    /**
     * Builds a JDK dynamic proxy of one interface. Every call, including equals, hashCode and
     * toString, goes to the handler, so the handler's return value must fit each called method's
     * return type or that call fails.
     */
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(KyoriUtilTest.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    @Test
    void chatOfBothKindsReachesThePlayerAndTheConsole() {
        final ServerPlayer ann = join("join Ann op");
        assertEquals(List.of("[Ann] There is nothing to confirm.", "[console] There is nothing to confirm."),
                exec("/gd confirm", "console /gd confirm"));
        // RalroLixPlugin.sendMessage is given Sponge's own component here, and the expected lines
        // show it reaching a player and the system subject alike.
        assertEquals(List.of("[Ann] from sponge", "[console] from sponge"), this.host.exec(() -> {
            RalroLixPlugin.sendMessage(ann, sText("from sponge"));
            RalroLixPlugin.sendMessage(Sponge.systemSubject(), sText("from sponge"));
        }));
    }

    @Test
    void aFakePlayerAndTheSharedEmptyComponentGetNothing() {
        final ServerPlayer ben = join("join Ben");
        final List<String> fakeCalls = new ArrayList<>();
        final UUID fakeId = UUID.randomUUID();
        // The fake answers uniqueId with a random id and records every other call. An empty
        // fakeCalls at the end proves the sends asked it for nothing but that id and sent it
        // nothing.
        final ServerPlayer fake = proxy(ServerPlayer.class, (p, method, args) -> {
            if (method.getName().equals("uniqueId")) {
                return fakeId;
            }
            fakeCalls.add(method.getName());
            return null;
        });
        assertEquals(List.of(), this.host.exec(() -> {
            KyoriUtil.sendMessage(fake, sText("hello"), ChatTypes.CHAT);
            KyoriUtil.sendMessage(fake, Component.text("hello"), ChatTypes.CHAT);
            // An empty component from either library must also produce no line, even for Ben, who
            // is a real joined player.
            KyoriUtil.sendMessage(ben, net.kyori.adventure.text.Component.empty(), ChatTypes.CHAT);
            KyoriUtil.sendMessage(ben, Component.empty(), ChatTypes.CHAT);
        }));
        assertEquals(List.of(), fakeCalls);
    }

    @Test
    void offTheServerThreadTheMessageArrivesWhenTheSchedulerRuns() {
        final ServerPlayer cat = join("join Cat");
        assertEquals(List.of("[Cat] sent now", "[Cat] queued", "[Cat] queued too"), this.host.exec(() -> {
            // Both sends run on a second thread that is joined before the direct send below. The
            // expected order, with the direct line first, therefore holds only if KyoriUtil queued
            // them instead of sending at once.
            final Thread other = new Thread(() -> {
                KyoriUtil.sendMessage(cat, sText("queued"), ChatTypes.CHAT);
                KyoriUtil.sendMessage(cat, Component.text("queued too"), ChatTypes.CHAT);
            });
            other.start();
            try {
                other.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Still on the server thread: the queued messages can only come after this one.
            cat.sendMessage(sText("sent now"));
        }));
    }

    @Test
    void actionBarsAndTheRelocatedTitleWithItsTimesReachThePlayer() {
        final ServerPlayer dan = join("join Dan");
        // The relocated and the Sponge action bar both arrive as action-bar lines in call order,
        // ahead of the title, the subtitle and the times.
        assertEquals(List.of("[Dan action bar] relocated bar", "[Dan action bar] sponge bar", "[Dan title] Top", "[Dan subtitle] Below",
                "[Dan title times] in 500 ms, stay 3000 ms, out 1000 ms"), this.host.exec(() -> {
                    KyoriUtil.sendMessage(dan, Component.text("relocated bar"), ChatTypes.ACTION_BAR);
                    KyoriUtil.sendMessage(dan, sText("sponge bar"), ChatTypes.ACTION_BAR);
                    // Times are reported in milliseconds: the 3-second stay shows as 3000 ms and
                    // the 1-second fade-out as 1000 ms, next to the 500 ms fade-in.
                    KyoriUtil.sendTitle(dan, Title.title(Component.text("Top"), Component.text("Below"),
                            Title.Times.of(Duration.ofMillis(500), Duration.ofSeconds(3), Duration.ofSeconds(1))));
                }));
    }

    @Test
    void inInventoryModeAConfirmMessageOpensTheConfirmMenuInsteadOfChat() {
        // The test relies on /gd gui putting Eve in inventory mode before the group join asks for
        // confirmation. The question then appears on slot 2 of a menu, with " | " between its
        // wrapped lines.
        final List<String> out = exec("join Eve op", "tp 1 64 1", "/gd claim create chunk", "/gd gui", "/claimgroupadmin create ge",
                "/claimgroupadmin join ge");
        // Any other message still goes to chat.
        assertHas(out, "[Eve] Created the admin claim group ge.");
        assertHas(out, "[Eve menu] Confirm?\n  2: Confirm | Add the claim Basic to the | claim group ge?");
        // Neither the [Confirm] button nor the question itself may also reach chat.
        assertFalse(joined(out).contains("[Confirm]"), joined(out));
        assertFalse(joined(out).contains("[Eve] Add the claim"), joined(out));

        final ServerPlayer eve = Sponge.server().player("Eve").get();
        // A Sponge component built as "Really?" + "[" + "Confirm" + "]" + " now" opens the same
        // menu. The bracketed button is dropped, which leaves "Really? now" on slot 2, and slot 6
        // holds Cancel.
        final List<String> sponge = this.host.exec(() -> RalroLixPlugin.sendMessage(eve, sText("Really?")
                .append(net.kyori.adventure.text.Component.text("[", net.kyori.adventure.text.format.NamedTextColor.WHITE))
                .append(net.kyori.adventure.text.Component.text("Confirm", net.kyori.adventure.text.format.NamedTextColor.GREEN))
                .append(net.kyori.adventure.text.Component.text("]", net.kyori.adventure.text.format.NamedTextColor.WHITE))
                .append(sText(" now"))));
        assertEquals(List.of("[Eve menu] Confirm?", "  2: Confirm | Really? now", "  6: Cancel"), sponge);
    }

    @Test
    void itemBookAndMenuTextFromBothKinds() {
        // Each setter accepts either component kind and stores Sponge's. A second call on the same
        // builder replaces the value, as "Stone" replacing "Gem" shows.
        final ItemStack.Builder named = ItemStack.builder().itemType(ItemTypes.STONE);
        KyoriUtil.addCustomName(named, Component.text("Gem"));
        assertEquals(Optional.of(sText("Gem")), named.build().get(Keys.CUSTOM_NAME));
        KyoriUtil.addCustomName(named, sText("Stone"));
        assertEquals(Optional.of(sText("Stone")), named.build().get(Keys.CUSTOM_NAME));

        final ItemStack.Builder lore = ItemStack.builder().itemType(ItemTypes.STONE);
        KyoriUtil.addLore(lore, List.of(Component.text("red", NamedTextColor.RED)));
        final ItemStack old = lore.build();
        assertEquals(Optional.of(List.of(sText("red").color(net.kyori.adventure.text.format.NamedTextColor.RED))), old.get(Keys.LORE));
        // setLore takes plain strings and replaces the red line entirely.
        KyoriUtil.setLore(lore, List.of("replaced"));
        assertEquals(Optional.of(List.of(sText("replaced"))), lore.build().get(Keys.LORE));
        final ItemStack.Builder meta = ItemStack.builder().itemType(ItemTypes.STONE);
        // This overload copies the lore of an existing item and appends the new strings. The
        // copied line is expected back as plain "red", without the colour it was stored with.
        KyoriUtil.addLore(meta, old, List.of("new"));
        assertEquals(Optional.of(List.of(sText("red"), sText("new"))), meta.build().get(Keys.LORE));

        final ItemStack book = ItemStack.of(ItemTypes.WRITTEN_BOOK);
        KyoriUtil.offerBookAuthor(book, Component.text("Ann"));
        assertEquals(Optional.of(sText("Ann")), book.get(Keys.AUTHOR));
        KyoriUtil.offerBookAuthor(book, sText("Bob"));
        assertEquals(Optional.of(sText("Bob")), book.get(Keys.AUTHOR));
        KyoriUtil.offerPageList(book, List.of(Component.text("one"), Component.text("two")));
        assertEquals(Optional.of(List.of(sText("one"), sText("two"))), book.get(Keys.PAGES));

        final List<Object> titles = new ArrayList<>();
        // The proxy records each call as its name and first argument, so the expected list also
        // proves that setTitle was the only call, made once per title with Sponge's component. A
        // call with no arguments would fail here, because args is then null.
        final InventoryMenu menu = proxy(InventoryMenu.class, (p, method, args) -> titles.add(method.getName() + " " + args[0]));
        KyoriUtil.setInventoryTitle(menu, Component.text("Chest"));
        KyoriUtil.setInventoryTitle(menu, sText("Box"));
        assertEquals(List.of("setTitle " + sText("Chest"), "setTitle " + sText("Box")), titles);
    }

    @Test
    void commandConsumersRunForThePlayerAndTheConsoleOnlyAndAlwaysFollowUp() {
        // Confirming with click 2 uses up the pending confirmation, so each gd confirm below
        // answers that nothing is left to confirm.
        final List<String> confirmed = exec("join Gus op", "tp 1 64 1", "/gd claim create chunk", "/gd gui", "/claimgroupadmin create gg",
                "/claimgroupadmin join gg", "click 2");
        assertHas(confirmed, "[Gus] The claim Basic joined the admin group gg.");

        final ServerPlayer gus = Sponge.server().player("Gus").get();
        // This subject is neither a player nor the console. It has no associated object and is
        // equal only to itself, which the list comparison at the end needs. It answers every other
        // call with a String, which fails for any method with another return type.
        final Subject other = proxy(Subject.class, (p, method, args) -> switch (method.getName()) {
            case "associatedObject" -> Optional.empty();
            case "equals" -> p == args[0];
            default -> "other subject";
        });
        final List<Subject> followedUp = new ArrayList<>();
        assertEquals(List.of("[Gus] There is nothing to confirm.", "[console] There is nothing to confirm.", "[Gus] Unknown command: nosuch",
                "[console] There is nothing to confirm."), this.host.exec(() -> {
                    // The consumers for Gus and the console run the command and reply, while the
                    // one for the other subject prints nothing. Every consumer, including the one
                    // whose command is unknown, still passes its subject to the follow-up, which
                    // gives the four entries checked below.
                    KyoriUtil.createCommandConsumer(gus, "gd confirm", null, followedUp::add).accept(null);
                    KyoriUtil.createCommandConsumer(Sponge.systemSubject(), "gd confirm", null, followedUp::add).accept(null);
                    KyoriUtil.createCommandConsumer(other, "gd confirm", null, followedUp::add).accept(null);
                    KyoriUtil.createCommandConsumer(gus, "nosuch", null, followedUp::add).accept(null);
                    // executeCommand behaves the same way without a follow-up: the console gets
                    // its reply and the other subject gets nothing.
                    KyoriUtil.executeCommand(Sponge.systemSubject(), "gd confirm", null);
                    KyoriUtil.executeCommand(other, "gd confirm", null);
                }));
        assertEquals(List.of(gus, Sponge.systemSubject(), other, gus), followedUp);
    }

    @Test
    void theBridgeKeepsStyleAndEventsAndEntityNamesComeLoweredAndPlain() {
        // The plug-in's chat confirm button crosses the bridge with its click and hover.
        assertHas(exec("join Hal op", "tp 1 64 1", "/gd claim create chunk", "/claimgroupadmin create gh", "/claimgroupadmin join gh"),
                "[Hal]  [click: /gdcallback ");
        assertHas(exec("/claimgroupadmin join gh"), "] [hover: Click here to confirm.]");
        final Component relocated = Component.text("Go", NamedTextColor.GREEN, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/gd confirm"))
                .hoverEvent(HoverEvent.showText(Component.text("Tip", NamedTextColor.RED)));
        final net.kyori.adventure.text.Component sponge = net.kyori.adventure.text.Component.text("Go",
                net.kyori.adventure.text.format.NamedTextColor.GREEN, net.kyori.adventure.text.format.TextDecoration.BOLD)
                .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand("/gd confirm"))
                .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(sText("Tip").color(net.kyori.adventure.text.format.NamedTextColor.RED)));
        // Conversion in both directions keeps the text, the colour, the bold decoration, the
        // run-command click and the hover text with its own colour. Each result therefore equals
        // the component built directly in the other library.
        assertEquals(sponge, KyoriUtil.getSpongeComponent(relocated));
        assertEquals(relocated, KyoriUtil.getGDComponent(sponge));

        final ServerPlayer hal = Sponge.server().player("Hal").get();
        // A player without a custom name gives null. With "Sir " followed by the green bold "Go",
        // the styling is dropped and the text is lowered to "sir go".
        assertNull(KyoriUtil.getCustomEntityName(hal));
        hal.offer(Keys.CUSTOM_NAME, sText("Sir ").append(sponge));
        assertEquals("sir go", KyoriUtil.getCustomEntityName(hal));
    }
}
