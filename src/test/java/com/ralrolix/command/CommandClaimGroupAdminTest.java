/*
 * Tests the admin claim group command (/cga, or /gd claimgroup admin). Groups are created, joined,
 * left and deleted. Joining, leaving and deleting each ask first and act only when the [Confirm]
 * click is run. Membership survives a restart, the wilderness is refused, and the console must
 * name a claim. With no arguments the command shows a chat page when the menus are off and an
 * inventory menu when they are on.
 */
package com.ralrolix.command;

import com.ralrolix.PluginTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandClaimGroupAdminTest extends PluginTestBase {

    @Test
    void createJoinUnjoinAndDeleteAnAdminGroup() {
        exec("join Alice op", "tp 1 64 1", "/gd claim create chunk");
        // The name is stored in lower case, so "Harbor" becomes "harbor".
        assertHas(exec("/cga create Harbor"), "Created the admin claim group harbor.");
        // Creating the same lower-case name a second time is refused.
        assertHas(exec("/gd claimgroup admin create harbor"), "The claim group harbor already exists.");
        assertHas(exec("/cga join nosuch"), "No claim group was found with the name nosuch.");
        List<String> out = exec("/gd claimgroup admin join harbor");
        assertHas(out, "Add the claim Basic to the claim group harbor?");
        assertHas(exec(clickOf(out, "[Confirm]")), "The claim Basic joined the admin group harbor.");
        // After the restart, the group shown in the claim info can only come from saved data.
        restart();
        exec("join Alice op", "tp 1 64 1");
        assertHas(exec(CommandClaimGreetingTest.INFO), "Group: harbor");
        // "/gd gui" turns off the menus that INFO opened, so the join runs as a chat command.
        assertHas(exec("/gd gui", "/cga join harbor"), "This claim is already in the claim group harbor.");
        // Delete asks first and reports how many claims the group holds; with no confirmation, the
        // group and its member stay.
        assertHas(exec("/cga delete harbor"), "Delete the claim group harbor? It holds 1 claims.");

        out = exec("/gd claimgroup admin unjoin");
        assertHas(out, "Remove the claim Basic from the claim group harbor?");
        assertHas(exec(clickOf(out, "[Confirm]")), "The claim Basic left the claim group harbor.");
        // Once the claim has left the group, a second unjoin finds no group to leave.
        assertHas(exec("/cga unjoin"), "This claim is not in a claim group.");
        out = exec("/cga delete harbor");
        // The count has dropped to 0 now that the only member has left.
        assertHas(out, "It holds 0 claims.");
        assertHas(exec(clickOf(out, "[Confirm]")), "Deleted the admin claim group harbor.");
        assertHas(exec("/cga join harbor"), "No claim group was found with the name harbor.");
    }

    @Test
    void theWildernessIsRefusedAndTheConsoleMustNameTheClaim() {
        exec("join Alice op", "tp 1 64 1", "/gd claim create chunk", "/cga create quay");
        final String id = CommandHelperTest.claimOf("Alice").getUniqueId().toString();
        assertHas(exec("tp 100 64 100", "/cga join quay"), "The wilderness cannot join a claim group.");
        assertHas(exec("/cga unjoin"), "The wilderness cannot join a claim group.");
        // The console has no location to stand in, so a claim identifier is required for both join
        // and unjoin.
        assertHas(exec("console /cga join quay"), "The console must give a claim identifier.");
        assertHas(exec("console /cga unjoin"), "The console must give a claim identifier.");
        final List<String> out = exec("console /cga join quay " + id);
        // The confirm click is run with the console prefix, since it belongs to the console that
        // asked for it.
        assertHas(exec("console " + clickOf(out, "[Confirm]")), "The claim Basic joined the admin group quay.");
    }

    @Test
    void theBareCommandShowsTheChatPageOrTheInventoryMenu() {
        exec("join Alice op", "tp 1 64 1", "/gd claim create chunk", "/cga create pier");
        final String id = CommandHelperTest.claimOf("Alice").getUniqueId().toString();
        // With the menus off, the chat page gives each group a click that joins the claim,
        // carrying both the group name and the claim id.
        assertHas(exec("/claimgroupadmin"), "pier [click: /gd claimgroup admin join pier " + id + "]");
        assertHas(exec("/gd gui", "/cga"), "pier | Click here to join pier.");
        // .Dot never ran /gd gui, yet the bare command opens the inventory menu for this player.
        exec("join .Dot op", "tp 40 64 40", "/gd claim create chunk");
        assertHas(exec("/cga"), "[.Dot menu] Claim groups");
    }
}
