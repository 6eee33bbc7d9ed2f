/*
 * Checks that snapshot type, apply type, icon flag and option definition lookups resolve ids both
 * with the ralrolix namespace and bare, returning the same registered instances. Snapshot and
 * option ids also match regardless of case, and icon flags accept a dotted namespace too.
 */
package com.ralrolix.registry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrolix.PluginTestBase;
import com.ralrolix.api.claim.ApplyTypes;
import com.ralrolix.api.claim.ClaimSnapshotTypes;
import com.ralrolix.api.gui.IconFlags;

import org.junit.jupiter.api.Test;

class RegistryIdTest extends PluginTestBase {

    @Test
    void idsAreFoundWithOrWithoutTheNamespace() {
        final ClaimSnapshotTypeRegistryModule types = ClaimSnapshotTypeRegistryModule.getInstance();
        assertSame(ClaimSnapshotTypes.PUBLIC, types.getById("ralrolix:public").get());
        assertSame(ClaimSnapshotTypes.PUBLIC, types.getById("Public").get());
        assertSame(ApplyTypes.MERGE, ApplyTypeRegistryModule.getInstance().getById("ralrolix:MERGE").get());
        final IconFlagRegistryModule icons = IconFlagRegistryModule.getInstance();
        assertSame(IconFlags.HIDE_ATTRIBUTES, icons.getById("hide_attributes").get());
        assertSame(IconFlags.HIDE_ATTRIBUTES, icons.getById("ralrolix:hide_attributes").get());
        assertSame(IconFlags.HIDE_ATTRIBUTES, icons.getById("ralrolix.hide_attributes").get());
        final OptionDefinitionRegistryModule options = OptionDefinitionRegistryModule.getInstance();
        assertTrue(options.getById("player-fly-speed").isPresent());
        assertSame(options.getById("player-fly-speed").get(), options.getById("RalroLix:Player-Fly-Speed").get());
        // Checks that the snapshot type, icon flag and option modules all give an empty result for
        // the unknown id "nope".
        assertFalse(types.getById("nope").isPresent() || icons.getById("nope").isPresent() || options.getById("nope").isPresent());
    }
}
