/*
 * Walks the claim info, claim list and claim groups menus by slot number and compares the full
 * text of the last menu shown. Joining a group through the confirm menu then shows in the claim
 * info, and the group entry is marked with a glow and offers to leave.
 */
package com.ralrolix.gui.inventory;

import static com.ralrolix.gui.inventory.InventoryGuiTest.lastMenu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrolix.PluginTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

class InventoryGuiClaimMenusTest extends PluginTestBase {

    @Test
    void claimInfoListAndGroupMenusShowAndAct() {
        // The greeting and the group g1 are made before the menus open, so the info and group
        // menus have something to show.
        exec("join Alice op", "tp 1 64 1", "/gd claim create chunk", "/claimgreeting Welcome home", "/gd claimgroup admin create g1", "/gd gui", "click 1");
        final String info = "[Alice menu] Claim info\n  0: Claim info | Name: None | Type: basic | Owner: Alice | Greeting: Welcome home | Group: ";
        assertEquals(info + "None\n  9: Back | Return to the previous menu", lastMenu(exec("click 3")));
        final String list = lastMenu(exec("click 9", "click 4"));
        // Each list entry is the claim's 36-character unique id followed by its type.
        assertTrue(list.matches("\\[Alice menu] Claim list\n  0: [-0-9a-f]{36} \\| Type: basic\n  9: Back \\| Return to the previous menu"), list);
        // Clicking the list entry opens that claim's info menu.
        assertTrue(lastMenu(exec("click 0")).startsWith(info));
        assertEquals("[Alice menu] Claim groups\n  0: g1 | Click here to join g1.\n  9: Back | Return to the previous menu",
                lastMenu(exec("click 9", "click 9", "click 2")));
        // Slot 0 picks g1 and slot 2 is Confirm in the confirm menu.
        final List<String> joined = exec("click 0", "click 2");
        assertHas(joined, "[Alice menu] Confirm?\n  2: Confirm | Add the claim Basic to the | claim group g1?");
        assertHas(joined, "[Alice] The claim Basic joined the admin group g1.");
        assertEquals(info + "g1\n  9: Back | Return to the previous menu", lastMenu(exec("click 9", "click 3")));
        // Once the claim is a member, its group glows and clicking it leaves the group.
        assertTrue(lastMenu(exec("click 9", "click 2")).contains("  0: g1 (glow) | Click here to leave g1."));
    }
}
