/*
 * Tests the flag reset command (/cfr, also reached as /gd flag reset). The first test changes one
 * public user flag and one admin option through menu clicks, confirms a reset, and checks that
 * both read as unset again. The second test covers refusals: a player without manager trust, and
 * the wilderness without the wilderness admin node. FLAG_MENU and OPTION_MENU are reused by the
 * snapshot tests, and each begins with "/gd gui", which toggles the menus.
 */
package com.ralrolix.command;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ralrolix.PluginTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandClaimFlagResetTest extends PluginTestBase {

    // Menus on, then the public user flags of the claim stood in (slot 0: Block Break).
    static final String[] FLAG_MENU = {"/gd gui", "click 3", "click 1", "click 0"};
    // Menus on, then the public admin options (slot 3: Player Fly Speed).
    static final String[] OPTION_MENU = {"/gd gui", "click 4", "click 0", "click 0"};

    @Test
    void confirmedResetClearsTheFlagsAndOptionsOfTheClaim() {
        exec("join Alice op", "tp 1 64 1", "/gd claim create chunk");
        exec(FLAG_MENU);
        // "click 0" toggles Block Break to true, and "/gd gui" turns the menus back off so the
        // next sequence can turn them on again.
        assertHas(exec("click 0", "/gd gui"), "Block Break | Status: true");
        exec(OPTION_MENU);
        // A right click on Player Fly Speed sets it to 0.1.
        assertHas(exec("click 3 right", "/gd gui"), "Player Fly Speed | Status: 0.1");

        final List<String> out = exec("/cfr");
        assertHas(out, "This resets every flag of this claim");
        assertHas(exec(clickOf(out, "[Confirm]")), "The flags of this claim were reset to their defaults.");
        assertHas(exec(FLAG_MENU), "Block Break | Status: undefined");
        // FLAG_MENU left the menus on, so this turns them off before OPTION_MENU's own "/gd gui"
        // turns them on.
        exec("/gd gui");
        assertHas(exec(OPTION_MENU), "Player Fly Speed | Status: 0 |");
    }

    @Test
    void untrustedPlayersAndTheWildernessWithoutItsAdminNodeAreRefused() {
        exec("join Alice op", "tp 1 64 1", "/gd claim create chunk");
        exec("join Bob", "grant ralrolix.user.claim.command.flag.reset", "tp 1 64 1");
        List<String> out = exec("/cfr");
        assertHas(out, "You don't have permission to reset the flags of this claim.");
        // out collects both refusals so that the next two checks cover the claim case and the
        // wilderness case together.
        out.addAll(exec("tp 100 64 100", "/gd flag reset"));
        assertHas(out, "You need manager trust in world's claim");
        assertFalse(joined(out).contains("[Confirm]"));
        // The player is still in the wilderness at 100, 64, 100, so only the wilderness node
        // changes the result.
        assertHas(exec("grant ralrolix.admin.claim.wilderness", "/cfr"), "[Confirm]");
    }
}
