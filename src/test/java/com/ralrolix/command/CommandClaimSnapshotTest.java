/*
 * Tests claim snapshots through /claimsnapshot and /gd snapshot. A snapshot is created with
 * settings and later applied to restore flag values, or deleted. Names are kept apart by snapshot
 * type and group. Creation is checked against permission nodes and per-claim limit options, while
 * applying and deleting are not. The chat list restores or deletes a snapshot only after
 * confirmation. snapshotThenChangeAFlag is the shared setup: it leaves a snapshot "base" that
 * holds Block Break true, while the live value is false.
 */
package com.ralrolix.command;

import static com.ralrolix.command.CommandClaimFlagResetTest.FLAG_MENU;
import static com.ralrolix.command.CommandClaimFlagResetTest.OPTION_MENU;

import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.permission.option.Option;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.util.PermissionUtil;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CommandClaimSnapshotTest extends PluginTestBase {

    // Alice's claim with Block Break set to true, then a snapshot "base", then Block Break false.
    private void snapshotThenChangeAFlag() {
        exec("join Alice op", "tp 1 64 1", "/gd claim create chunk");
        exec(FLAG_MENU);
        // The first toggle sets Block Break to true, and that value is what the snapshot records.
        exec("click 0", "/gd gui");
        // The name is given as "Base" and found later as "base", so snapshot names are matched in
        // lower case.
        assertHas(exec("/claimsnapshot create Base"), "The snapshot was created.");
        exec(FLAG_MENU);
        // The same toggle now moves the flag to false, so a later restore shows as a change back
        // to true.
        assertHas(exec("click 0", "/gd gui"), "Block Break | Status: false");
    }

    @Test
    void applyRestoresTheFlagValueAndDeleteRemovesTheSnapshot() {
        snapshotThenChangeAFlag();
        assertHas(exec("/gd snapshot apply base"), "The snapshot base was applied.");
        assertHas(exec(FLAG_MENU), "Block Break | Status: true");
        assertHas(exec("/gd gui", "/gd snapshot delete base"), "The snapshot base was deleted.");
        // Once the snapshot is deleted, applying it by name fails.
        assertHas(exec("/claimsnapshot apply base"), "No snapshot named base was found.");
        // The same name in the group "home" is a separate snapshot, and it is applied or deleted
        // only when the group is given.
        exec("/claimsnapshot create base group=home");
        assertHas(exec("/claimsnapshot delete base group=home"), "The snapshot base was deleted.");
        assertHas(exec("/claimsnapshot apply base group=home"), "No snapshot named base was found.");
    }

    @Test
    void applySettingsChooseWhatIsRestored() {
        snapshotThenChangeAFlag();
        // A setting value outside the accepted words is refused, and nothing is applied.
        assertHas(exec("/claimsnapshot apply base permission=bad"), "The value bad is not valid for this setting.");
        // permission=ignore leaves the flags untouched, so Block Break stays false.
        exec("/claimsnapshot apply base permission=ignore");
        assertHas(exec(FLAG_MENU), "Block Break | Status: false");
        // The menus are turned off first, then permission=replace writes the saved value back.
        exec("/gd gui", "/claimsnapshot apply base permission=replace");
        assertHas(exec(FLAG_MENU), "Block Break | Status: true");
    }

    @Test
    void createSettingsAreCheckedAndSnapshotsFiledByTypeAndGroup() {
        exec("join Alice op", "tp 1 64 1", "/gd claim create chunk");
        exec(OPTION_MENU);
        // The fly speed option is set to 0.1 before the snapshot "one" is made, so that snapshot
        // reports that it holds options.
        exec("click 3 right", "/gd gui", "/claimsnapshot create one");
        assertHas(exec("/claimsnapshot create one"), "A snapshot named one already exists.");
        assertHas(exec("/claimsnapshot create two group=_root_"), "The group name _root_ is reserved.");
        assertHas(exec("/claimsnapshot create two bogus=1"), "Unknown snapshot setting bogus.");
        assertHas(exec("/claimsnapshot create two trust=maybe"), "The value maybe is not valid for this setting.");
        assertHas(exec("/claimsnapshot create two type=nope"), "Unknown snapshot type nope.");
        // type=ralrolix:user and type=USER name the same type, so the repeat with the same group
        // on the next line is a duplicate.
        exec("/gd snapshot create two type=ralrolix:user group=mine option=false claim=true permission=true trust=true children=false schematic=true");
        assertHas(exec("/claimsnapshot create two type=USER group=mine"), "A snapshot named two already exists in the group mine.");
        // The bare list starts on claim snapshots; clicking "User" and then the group "mine"
        // drills down to the user snapshot "two".
        List<String> out = exec("/claimsnapshot");
        assertHas(out, "restore one.\\nPermissions: No\\nOptions: Yes");
        out = exec(clickOf(out, "User"));
        assertHas(exec(clickOf(out, "mine")), "restore two.\\nPermissions: No\\nOptions: No");
    }

    @Test
    void createNodesAndLimitsAreChecked() {
        // Bob has the base snapshot node but no create node for any type.
        exec("join Bob", "grant ralrolix.advanced.user.claim.command.snapshot", "grant ralrolix.user.claim.command.create.chunk", "tp 40 64 40",
                "/gd claim create chunk");
        assertHas(exec("/claimsnapshot create a"), "You cannot create claim snapshots, or you reached your limit.");
        assertHas(exec("/claimsnapshot create a type=admin"), "You cannot create admin snapshots");
        assertHas(exec("/claimsnapshot create a type=public"), "You cannot create public snapshots");
        // The claim create node alone is enough for a claim snapshot.
        assertHas(exec("grant ralrolix.advanced.user.snapshot.create.claim", "/claimsnapshot create a"), "The snapshot was created.");
        exec("grant ralrolix.advanced.user.snapshot.create.user");
        final GDClaim claim = CommandHelperTest.claimOf("Bob");
        // A user-snapshot limit of 1 lets u1 in and refuses u2.
        setLimit(claim, Options.MAX_SNAPSHOT_USER, "1");
        assertHas(exec("/claimsnapshot create u1 type=user"), "The snapshot was created.");
        assertHas(exec("/claimsnapshot create u2 type=user"), "You cannot create user snapshots");
        // The limit holds back new snapshots only: one at the limit is still applied and deleted.
        assertHas(exec("/claimsnapshot apply u1 type=user"), "The snapshot u1 was applied.");
        assertHas(exec("/claimsnapshot delete u1 type=user"), "The snapshot u1 was deleted.");
        // With a claim limit of 2, "b" is Bob's second claim snapshot after "a", so it is created.
        setLimit(claim, Options.MAX_SNAPSHOT_CLAIM, "2");
        assertHas(exec("/claimsnapshot create b"), "The snapshot was created.");
        // At -1, creating "c" is refused, while "b", which already exists, still applies.
        setLimit(claim, Options.MAX_SNAPSHOT_CLAIM, "-1");
        assertHas(exec("/claimsnapshot create c"), "You cannot create claim snapshots");
        assertHas(exec("/claimsnapshot apply b"), "The snapshot b was applied.");
        // With ignoreClaims set, Bob creates "c" even though the limit is -1.
        CommandHelperTest.dataOf("Bob").ignoreClaims = true;
        assertHas(exec("/claimsnapshot create c"), "The snapshot was created.");
    }

    // As an admin would set the option for this claim.
    private static void setLimit(GDClaim claim, Option<Integer> option, String value) {
        // The option is written on the definition holder under the claim's context only.
        PermissionUtil.getInstance().setOptionValue(RalroLixPlugin.GD_DEFINITION_HOLDER, option.getId(), value, Set.of(claim.getContext()));
    }

    @Test
    void theChatListRestoresAndDeletesAfterConfirmation() {
        snapshotThenChangeAFlag();
        // The chat list shows claim snapshots by default and offers links to the other types.
        final List<String> out = exec("/gd snapshot");
        assertHas(out, "[Claim] [click:");
        assertHas(out, "Admin [click:");
        // The entry's click opens a confirmation, and the restore happens only once its [Confirm]
        // click is run.
        List<String> confirm = exec(clickOf(out, "Click here to remove."));
        assertHas(exec(clickOf(confirm, "[Confirm]")), "The snapshot base was restored.");
        assertHas(exec(FLAG_MENU), "Block Break | Status: true");
        // "/gd gui" turns off the menus opened by FLAG_MENU, and the saved "[-]" click from the
        // same list asks to delete.
        confirm = exec("/gd gui", clickOf(out, "[-]"));
        assertHas(confirm, "Delete the CLAIM snapshot base?");
        assertHas(exec(clickOf(confirm, "[Confirm]")), "The snapshot base was deleted.");
        assertHas(exec("/claimsnapshot delete base"), "No snapshot named base was found.");
        // A grouped claim snapshot is listed and removed under its "group:name" key.
        exec("/claimsnapshot create base group=home");
        // List, entry click, then [Confirm]; the grouped snapshot is both found and reported as
        // "home:base".
        assertHas(exec(clickOf(exec(clickOf(exec("/gd snapshot"), "home:base")), "[Confirm]")), "The snapshot home:base was deleted.");
        assertHas(exec("/claimsnapshot apply base group=home"), "No snapshot named base was found.");
    }
}
