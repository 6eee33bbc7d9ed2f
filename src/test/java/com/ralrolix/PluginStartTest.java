/*
 * Checks that an operator standing at x 20, z -5 claims that whole chunk.
 */
package com.ralrolix;

import org.junit.jupiter.api.Test;

class PluginStartTest extends PluginTestBase {

    @Test
    void startsAndClaimsTheChunkThePlayerStandsIn() {
        assertHas(exec("join Alice op", "tp 20 64 -5", "/gd claim create chunk"),
                "[Alice] Claim created from 16, 0, -16 to 31, 255, -1.");
    }
}
