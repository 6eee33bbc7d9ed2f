/*
 * Drives the inventory flag menu through slot clicks. The tests cover which flag groups and trust
 * tabs a player sees, how a click cycles a flag between unset, true and false, the colour of the
 * status line, and which holders the values are written to. They also cover values a subdivision
 * inherits, a builder-trust player who is refused, values kept on the claim group holder, and
 * paging. The second test calls getActiveDefinitionResult directly on Alice's InventoryGuiFlag,
 * whose result depends on the tab she has open, to check which stored value wins. claimWithChild
 * builds the parent claim and its subdivision for both tests.
 */
package com.ralrolix.gui.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.Tristate;
import com.ralrolix.api.claim.ClaimContexts;
import com.ralrolix.api.claim.ClaimTypes;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.flag.FlagData;
import com.ralrolix.api.permission.flag.Flags;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.permission.GDPermissionHolder;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.permission.flag.GDActiveFlagData;
import com.ralrolix.permission.flag.GDFlagDefinition;
import com.ralrolix.registry.FlagDefinitionRegistryModule;
import com.ralrolix.util.PermissionUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.format.NamedTextColor;
import org.junit.jupiter.api.Test;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.data.Keys;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.math.vector.Vector3i;

class FlagMenuTest extends PluginTestBase {

    /**
     * Optional.get throws if no online player has this name.
     */
    private static ServerPlayer player(String name) {
        return Sponge.server().player(name).get();
    }

    /** Alice's chunk claim at 16..31, -16..-1, and a subdivision of it at 16..20, -16..-10. */
    private GDClaim[] claimWithChild() {
        // Standing at x 20, z -5 puts the chunk claim at 16 to 31 and -16 to -1.
        exec("join Alice op", "tp 20 64 -5", "/gd claim create chunk");
        final GDClaim claim = RalroLixPlugin.getInstance().dataStore.getClaimAt(player("Alice").serverLocation());
        // The subdivision is built directly and linked with setParent, not created by a command.
        final GDClaim child = new GDClaim(claim.getWorldUniqueId(), new Vector3i(16, 0, -16), new Vector3i(20, 255, -10), ClaimTypes.SUBDIVISION,
                claim.getOwnerUniqueId());
        child.setParent(claim);
        return new GDClaim[] {claim, child};
    }

    @Test
    void aliceTogglesBlockBreakOnEachTabAndBobOnlySeesWhy() {
        final GDClaim claim = claimWithChild()[0];
        // A definition of two flags, to show a partial status, and 15 more to fill a second page.
        final GDFlagDefinition blockBreak = FlagDefinitionRegistryModule.getInstance().getById("block-break").get();
        // The user group's definitions map of the minecraft preset is changed in place, so the
        // added definitions show up in the menu.
        final Map<String, GDFlagDefinition> user = RalroLixPlugin.getInstance().dataStore.getActiveFlagPresetMap(null).get("minecraft").getData()
                .getGroups().get("user").getFlagDefinitions();
        // i = -1 adds "both", which holds Block Break plus Enter Claim; i = 0 to 14 adds z0 to
        // z14, each holding only Exit Claim, for 16 added definitions in all.
        for (int i = -1; i < 15; i++) {
            user.put("z" + i, new GDFlagDefinition(i < 0 ? List.of(blockBreak.getFlagData().get(0), new FlagData(Flags.ENTER_CLAIM, Set.of()))
                    : List.of(new FlagData(Flags.EXIT_CLAIM, Set.of())), "minecraft", i < 0 ? "both" : "z" + i, Component.empty(), "user",
                    blockBreak.getIcon(), RalroLixPlugin.GD_DEFINITION_HOLDER, false, Set.of(), TrustTypes.BUILDER, false));
        }
        // Alice is an operator, so both the Admin group and the User group are offered.
        assertHas(exec("/gd gui", "click 3"), "[Alice menu] Select a flag group\n  0: Admin | Definitions only administrators may change.\n"
                + "  1: User | Definitions claim owners may change in their claims.");
        final List<String> tabs = exec("click 1", "click 2");
        assertHas(tabs, "  0: Public | Flags for everyone\n  1: Owner | Flags for the claim owner\n  2: Accessor | Flags for accessor trust\n"
                + "  3: Container | Flags for container trust\n  4: Builder | Flags for builder trust\n  5: Manager | Flags for manager trust");
        assertHas(tabs, "[Alice menu] User flags\n  0: Block Break | Status: false | Controls whether blocks can be | broken. | Click here to allow this flag.");
        // One click moves Block Break from false to true and the hint switches to deny.
        assertHas(exec("click 0"), "0: Block Break | Status: true | Controls whether blocks can be | broken. | Click here to deny this flag.");
        // Slot 18 goes back to the tabs, and slot 1 opens the Owner tab.
        final List<String> owner = exec("click 18", "click 1");
        assertHas(owner, "0: Block Break | Status: true");
        assertFalse(joined(owner).contains("Enter Claim"));
        assertHas(exec("click 0"), "0: Block Break | Status: false");
        // On the Public tab the value starts unset, and the next clicks cycle it through true and
        // then false.
        assertHas(exec("click 18", "click 0"), "0: Block Break | Status: undefined");
        assertHas(exec("click 0"), "0: Block Break | Status: true");
        assertHas(exec("click 0"), "0: Block Break | Status: false | Controls whether blocks can be | broken. | Click here to allow this flag.");
        // The first lore line of the item in slot 0 is the status line; its false value is drawn
        // in red.
        final net.kyori.adventure.text.Component status = player("Alice").openInventory().get().slot(0).get().peek().get(Keys.LORE).get().get(0);
        assertEquals(NamedTextColor.RED, status.children().get(2).children().get(0).color());
        // The clicks so far stored values under the claim's context on exactly three holders: the
        // definition holder, the accessor trust holder and the owner's subject.
        assertEquals(Set.of(RalroLixPlugin.GD_DEFINITION_HOLDER, RalroLixPlugin.GD_TRUST_ACCESSOR_HOLDER, claim.getOwnerPlayerData().getSubject()),
                PermissionUtil.getInstance().getPermissions(claim.getContext()).keySet());

        // In the subdivision the parent's value is inherited and cannot be changed.
        assertHas(exec("tp 18 64 -12", "/gd gui", "/gd gui", "click 3", "click 1", "click 0"), "0: Block Break | Status: false | Controls whether "
                + "blocks can be | broken. | Click here to allow this flag.\nThis value is inherited from the parent claim Basic and cannot be changed here.");
        // A click on the inherited value produces no output and changes nothing.
        assertTrue(exec("click 0").isEmpty());

        // Bob has only the nodes for the menu, the base flag command and the minecraft user
        // definitions.
        exec("join Bob", "tp 20 64 -5", "grant ralrolix.user.claim.command.gui", "grant ralrolix.user.claim.command.flag.base",
                "grant ralrolix.user.definition.flag.minecraft.user");
        claim.addUserTrust(player("Bob").uniqueId(), TrustTypes.BUILDER);
        final List<String> bob = exec("/gd gui", "click 3");
        // Without admin rights, Bob sees only the User group.
        assertHas(bob, "[Bob menu] Select a flag group\n  0: User |");
        assertFalse(joined(bob).contains("Admin"));
        // The click shows the current status and then refuses, because builder trust is below
        // manager trust.
        assertHas(exec("click 0", "click 0"), "0: Block Break | Status: false | Controls whether blocks can be | broken. | Click here to allow this flag."
                + "You need manager trust in Alice's claim to do that.");
        assertTrue(exec("click 0").isEmpty());

        // A claim in a claim group keeps its values on the group holder.
        exec("as Alice", "tp 20 64 -5", "/cga create town", "/cga join town", "/gd confirm");
        final List<String> group = exec("/gd gui", "/gd gui", "click 3", "click 1", "click 0", "click 0");
        assertHas(group, "0: Block Break | Status: true");
        // "Both" is partial because only one of its two flags, Block Break, has a value.
        assertHas(group, "1: Both | Status: Partial");
        // One click sets both of its flags to true.
        assertHas(exec("click 1"), "1: Both | Status: true");
        // The claim's permission context now has values on the claim group holder only.
        assertEquals(Set.of(RalroLixPlugin.GD_CLAIM_GROUP_HOLDER), PermissionUtil.getInstance().getPermissions(claim.getPermissionContext()).keySet());
        // A click on the second page rebuilds the menu on that page.
        final String paged = joined(exec("click 23", "click 0"));
        assertHas(List.of(paged.substring(paged.lastIndexOf("[Alice menu]"))), "0: Z9 | Status: true");
    }

    @Test
    void activeDefinitionResultTakesOverrideOwnerParentClaimDefaultThenTrustLevel() {
        final GDClaim[] claims = claimWithChild();
        final Context claimContext = claims[0].getContext();
        // The User group's Public tab is open; later clicks switch tabs, and that changes the
        // result.
        exec("/gd gui", "click 3", "click 1", "click 0");
        final GDPermissionUser alice = PermissionHolderCache.getInstance().getOrCreateUser(player("Alice"));
        final InventoryGuiFlag gui = alice.getInternalPlayerData().getInventoryGui().INVENTORY_GUI_FLAG;
        final GDFlagDefinition def = FlagDefinitionRegistryModule.getInstance().getById("block-break").get();
        // The same flag, defined for the claim's world only.
        final GDFlagDefinition worldDef = new GDFlagDefinition(def.getFlagData(), "minecraft", "world-break", Component.empty(), "user", null,
                RalroLixPlugin.GD_DEFINITION_HOLDER, false, Set.of(claims[0].getWorldContext()), TrustTypes.BUILDER, true);
        final GDPermissionHolder holder = RalroLixPlugin.GD_DEFINITION_HOLDER;
        final String perm = def.getFlagData().get(0).getFlag().getPermission();
        // of reports the result as "TYPE=VALUE"; set writes the flag's permission on a holder
        // under the given contexts.
        final class Result {
            String of(GDFlagDefinition definition, GDClaim claim) {
                final GDActiveFlagData data = gui.getActiveDefinitionResult(alice, claim, definition, definition.getFlagData().get(0));
                return data.getType() + "=" + data.getValue();
            }

            void set(GDPermissionHolder on, Tristate value, Context... contexts) {
                PermissionUtil.getInstance().setPermissionValue(on, perm, value, Set.of(contexts));
            }
        }
        final Result r = new Result();

        // With nothing stored, both the type and the value are undefined.
        assertEquals("UNDEFINED=UNDEFINED", r.of(def, claims[0]));
        // A value under the default contexts gives a DEFAULT result.
        r.set(holder, Tristate.FALSE, ClaimContexts.GLOBAL_DEFAULT_CONTEXT, ClaimContexts.USER_DEFAULT_CONTEXT);
        assertEquals("DEFAULT=FALSE", r.of(def, claims[0]));
        // A value under claim plus world contexts matches only worldDef, so def still falls back
        // to the default.
        r.set(holder, Tristate.TRUE, claimContext, claims[0].getWorldContext());
        assertEquals("DEFAULT=FALSE", r.of(def, claims[0]));
        assertEquals("CLAIM=TRUE", r.of(worldDef, claims[0]));
        r.set(holder, Tristate.UNDEFINED, ClaimContexts.GLOBAL_DEFAULT_CONTEXT, ClaimContexts.USER_DEFAULT_CONTEXT);
        // With the defaults cleared, a global override beats worldDef's claim value.
        r.set(holder, Tristate.FALSE, ClaimContexts.GLOBAL_OVERRIDE_CONTEXT);
        assertEquals("OVERRIDE=FALSE", r.of(worldDef, claims[0]));
        // A value under the claim context alone gives OWNER_OVERRIDE for def in the parent claim,
        // while the child still gets the global override.
        r.set(holder, Tristate.TRUE, claimContext);
        assertEquals("OWNER_OVERRIDE=TRUE", r.of(def, claims[0]));
        assertEquals("OVERRIDE=FALSE", r.of(def, claims[1]));
        // Once the override is cleared, the child takes the parent's TRUE.
        r.set(holder, Tristate.UNDEFINED, ClaimContexts.GLOBAL_OVERRIDE_CONTEXT);
        assertEquals("CLAIM_PARENT_INHERIT=TRUE", r.of(def, claims[1]));

        // Back to the tabs, then the Owner tab (slot 1).
        exec("click 18", "click 1");
        assertEquals("OWNER=TRUE", r.of(def, claims[0]));
        // With the claim value cleared, tabs 2 to 5 fall back to trust-level values: false for
        // accessor and container, true for builder and manager.
        r.set(holder, Tristate.UNDEFINED, claimContext);
        final String[] levels = {"ACCESSOR=FALSE", "CONTAINER=FALSE", "BUILDER=TRUE", "MANAGER=TRUE"};
        for (int tab = 2; tab <= 5; tab++) {
            exec("click 18", "click " + tab);
            assertEquals(levels[tab - 2], r.of(def, claims[0]));
        }
        // A FALSE value on the manager trust holder under the claim context replaces the manager
        // default.
        r.set(RalroLixPlugin.GD_TRUST_MANAGER_HOLDER, Tristate.FALSE, claimContext);
        assertEquals("MANAGER=FALSE", r.of(def, claims[0]));
    }
}
