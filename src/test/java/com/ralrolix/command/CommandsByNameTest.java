/*
 * Tests the commands that menus and confirm buttons run by name. /gd confirm runs the pending
 * confirmation once. Each click callback belongs to the source that received it and works only
 * once. A chunk claim can be created and abandoned, and debug recording runs until paste.
 */
package com.ralrolix.command;

import com.ralrolix.PluginTestBase;

import org.junit.jupiter.api.Test;

/**
 * The commands that menus and confirm buttons run by name.
 */
class CommandsByNameTest extends PluginTestBase {

    @Test
    void confirmRunsTheLatestConfirmationOnce() {
        // "/cga join dock" leaves a confirmation waiting instead of joining at once.
        exec("join Alice op", "tp 1 64 1", "/gd claim create chunk", "/cga create dock", "/cga join dock");
        assertHas(exec("/gd confirm"), "The claim Basic joined the admin group dock.");
        assertHas(exec("/gd confirm"), "There is nothing to confirm.");
    }

    @Test
    void aCallbackRunsOnceForItsSource() {
        exec("join Alice op", "tp 1 64 1", "/gd claim create chunk");
        final String click = clickOf(exec("/cfr"), "[Confirm]");
        // Bob's refused attempt does not use up the callback, since Alice can still run it next.
        assertHas(exec("join Bob", click), "This action has expired or was already used.");
        assertHas(exec("as Alice", click), "The flags of this claim were reset");
        assertHas(exec(click), "This action has expired or was already used.");
    }

    @Test
    void aChunkClaimIsCreatedAndAbandoned() {
        exec("join Alice op", "tp 20 64 -5");
        // At x 20, z -5, the chunk covers x 16 to 31 and z -16 to -1, and the claim spans heights
        // 0 to 255.
        assertHas(exec("/gd claim create chunk"), "Claim created from 16, 0, -16 to 31, 255, -1.");
        assertHas(exec("/gd claim create chunk"), "This chunk overlaps another claim.");
        assertHas(exec("/gd abandon claim"), "You abandoned the claim Basic.");
        // After abandoning, Alice stands in the wilderness, which cannot be abandoned.
        assertHas(exec("/gd abandon claim"), "The wilderness cannot be abandoned.");
        assertHas(exec("/gd claim create chunk"), "Claim created");
    }

    @Test
    void debugRecordsUntilPaste() {
        exec("join Alice op", "tp 1 64 1", "/gd debug record claim", "/claimgreeting hi");
        assertHas(exec("/gd debug paste"), "Alice: /claimgreeting hi");
        // Paste reports the record once and leaves nothing for a second paste.
        assertHas(exec("/gd debug paste"), "Nothing was recorded.");
    }
}
