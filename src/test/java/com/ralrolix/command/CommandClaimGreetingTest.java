/*
 * Tests /claimgreeting. A greeting with & colour codes is shown as plain text in chat but kept
 * with its colour in the claim file, it survives a restart, and /gd claim greeting clear removes
 * it. A last word that is a claim's unique id picks that claim; any other last word stays part of
 * the greeting, and the claim the player stands in is changed.
 */
package com.ralrolix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrolix.PluginTestBase;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommandClaimGreetingTest extends PluginTestBase {

    // Menus on, then the claim info of the claim stood in.
    static final String[] INFO = {"/gd gui", "click 1", "click 3"};

    @Test
    void setsAColouredGreetingThatIsSavedAndClearsIt() throws Exception {
        exec("join Alice op", "tp 1 64 1", "/gd claim create chunk");
        assertHas(exec("/claimgreeting &aWelcome to &lmy home"), "The greeting of this claim is now: Welcome to my home");
        final String id = CommandHelperTest.claimOf("Alice").getUniqueId().toString();
        // After the restart the greeting can only come from the saved claim file.
        restart();
        exec("join Alice op", "tp 1 64 1");
        assertHas(exec(INFO), "Greeting: Welcome to my home |");
        // "&a" is the green colour code, so "green" in the file shows the colour was saved and not
        // only stripped for display.
        assertTrue(Files.readString(this.configDir.resolve("claims/" + id + ".conf")).contains("green"));
        // INFO left the menus on, so "/gd gui" turns them off before the chat command is run.
        assertHas(exec("/gd gui", "/gd claim greeting clear"), "The greeting of this claim was removed.");
        assertHas(exec(INFO), "Greeting: None |");
    }

    @Test
    void theLastWordIsTheClaimOnlyWhenItNamesOne() {
        exec("join Alice op", "tp 1 64 1", "/gd claim create chunk");
        final String id = CommandHelperTest.claimOf("Alice").getUniqueId().toString();
        exec("tp 100 64 100");
        // Alice stands in the wilderness, yet the trailing id sends the greeting to her claim and
        // is removed from the text.
        assertEquals(List.of("[Alice] The greeting of this claim is now: Hello there"), exec("/claimgreeting Hello there " + id));
        // "nothere" is not a claim id, so it stays in the greeting and the wilderness under her
        // feet is changed.
        assertEquals(List.of("[Alice] The greeting of this claim is now: Hi all nothere"), exec("/claimgreeting Hi all nothere"));
        assertHas(exec(INFO), "Type: wilderness | Owner: world | Greeting: Hi all nothere |");
        // The menus are turned off, Alice walks back into her claim, and the menus are turned on
        // again to open its info.
        assertHas(exec("/gd gui", "tp 1 64 1", "/gd gui", "click 1", "click 3"), "Type: basic | Owner: Alice | Greeting: Hello there |");
    }
}
