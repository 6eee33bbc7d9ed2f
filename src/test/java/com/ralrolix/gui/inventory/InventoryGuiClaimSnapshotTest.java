/*
 * Walks the snapshot menus. The type chooser leads to per-type lists. A plain click asks to
 * restore, a shift right click asks to delete, and slot 2 confirms. User snapshots are listed by
 * group, and an ungrouped admin snapshot sits under _root_. The greeting is changed after the
 * snapshots are taken, so a restore shows up in the claim info.
 */
package com.ralrolix.gui.inventory;

import static com.ralrolix.gui.inventory.InventoryGuiTest.lastMenu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrolix.PluginTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

class InventoryGuiClaimSnapshotTest extends PluginTestBase {

    @Test
    void snapshotMenusListByTypeAndConfirmRestoreAndDelete() {
        // All four snapshots hold the greeting "First", and it is then changed to "Second".
        exec("join Alice op", "tp 1 64 1", "/gd claim create chunk", "/claimgreeting First", "/gd snapshot create s1", "/gd snapshot create s2",
                "/gd snapshot create u1 type=user group=gu", "/gd snapshot create a1 type=admin", "/claimgreeting Second", "/gd gui", "click 1");
        assertEquals("[Alice menu] Snapshot\n  0: Admin snapshots\n  1: User snapshots\n  2: Claim snapshots\n  3: Public snapshots\n"
                + "  9: Back | Return to the previous menu", lastMenu(exec("click 5")));
        // Per-type lists share these rows: Back in slot 18 and page controls in slots 21 to 23.
        final String nav = "\n  18: Back | Return to the previous menu\n  21: Previous page\n  22: Current page\n  23: Next page";
        assertEquals("[Alice menu] Snapshot\n  0: s1 | Shift right click to remove\n  1: s2 | Shift right click to remove" + nav,
                lastMenu(exec("click 2")));
        List<String> out = exec("click 0");
        assertEquals("[Alice menu] Confirm?\n  2: Confirm | Click here to restore this | snapshot. | [Confirm]\n  6: Cancel", lastMenu(out));
        // Slot 2 confirms the restore of s1.
        assertHas(exec("click 2"), "[Alice] The snapshot s1 was restored.");
        // A shift right click on s2 asks to delete it instead of to restore.
        out = exec("click 1 shift-right");
        assertTrue(lastMenu(out).startsWith("[Alice menu] Confirm?\n  2: Confirm | Delete the CLAIM snapshot s2?"), lastMenu(out));
        assertHas(exec("click 2"), "[Alice] The snapshot s2 was deleted.");
        assertEquals("[Alice menu] Snapshot\n  0: s1 | Shift right click to remove" + nav, lastMenu(exec("click 18", "click 2")));
        // User snapshots are listed by group first, here only gu.
        assertEquals("[Alice menu] Snapshot\n  0: gu" + nav, lastMenu(exec("click 18", "click 1")));
        assertEquals("[Alice menu] Snapshot\n  0: u1 | Shift right click to remove" + nav, lastMenu(exec("click 0")));
        // Back twice, then Admin: the ungrouped admin snapshot is listed under _root_.
        assertEquals("[Alice menu] Snapshot\n  0: _root_ | Shift right click to remove" + nav, lastMenu(exec("click 18", "click 18", "click 0")));
        assertHas(exec("click 0", "click 0 shift-right", "click 2"), "[Alice] The snapshot a1 was deleted.");
        // The restore of s1 put back "First", and the info menu shows it.
        assertTrue(lastMenu(exec("click 18", "click 18", "click 9", "click 3")).contains("Greeting: First"));
    }
}
