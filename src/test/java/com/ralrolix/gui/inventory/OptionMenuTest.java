/*
 * Drives the option menu through clicks and chat input and checks both the shown status and the
 * stored option values. Plain clicks cycle boolean and named values, left and right clicks step
 * numbers down or up, and shift-left closes the menu to take a typed value from chat. The second
 * test adds definitions for extra options in a group of its own, then probes the bounds of each
 * value and how stored text that does not parse is shown. Both tests call alice() first, which
 * also sets the claim field that their assertions read.
 */
package com.ralrolix.gui.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.option.Option;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.configuration.category.DefinitionGroupCategory;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.permission.GDPermissionManager;
import com.ralrolix.permission.option.GDOptionData;
import com.ralrolix.permission.option.GDOptionDefinition;
import com.ralrolix.util.PermissionUtil;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;

class OptionMenuTest extends PluginTestBase {

    private GDClaim claim;

    /**
     * Creates Alice's chunk claim around 20, -5 and keeps it in the claim field. Later clicks act
     * on the claim she stands in.
     */
    private ServerPlayer alice() {
        exec("join Alice op", "tp 20 64 -5", "/gd claim create chunk");
        final ServerPlayer alice = Sponge.server().player("Alice").get();
        this.claim = RalroLixPlugin.getInstance().dataStore.getClaimAt(alice.serverLocation());
        return alice;
    }

    @Test
    void aliceCyclesStepsTypesAndResetsOptionsInPublicAndOwnerMode() {
        final ServerPlayer alice = alice();
        // Clicks 4 then 0 open the mode chooser. Choosing Public at slot 0 lists the options with
        // their status, and each click on a boolean flips it.
        assertHas(exec("/gd gui", "click 4", "click 0"), "  0: Public | Options for everyone\n  1: Owner | Options for the claim owner");
        assertHas(exec("click 0"), "  0: Player Deny Flight | Status: false | \n");
        assertHas(exec("click 0"), "  0: Player Deny Flight | Status: true | \n");
        assertHas(exec("click 7"), "  7: Player Keep Inventory | Status: true | \n");
        assertHas(exec("click 4"), "  4: Player Gamemode | Status: adventure | \n");
        assertHas(exec("click 12"), "  12: Player Weather | Status: clear | \n");
        // Each right click raises the delay by one, so two clicks from 0 give 2, a left click
        // gives 1, and shift-right takes it to 0. Fly speed steps by 0.1.
        assertHas(exec("click 10 right", "click 10 right"), "  10: Player Teleport Delay | Status: 2 |  | §7Left click to decrease");
        assertHas(exec("click 10 left"), "Player Teleport Delay | Status: 1 |");
        assertHas(exec("click 10 shift-right"), "Player Teleport Delay | Status: 0 |");
        assertHas(exec("click 3 right"), "Player Fly Speed | Status: 0.1 |");
        assertHas(exec("click 3 left"), "Player Fly Speed | Status: 0 |");
        // After shift-left, the next chat line is taken as the value. The number 7 is stored,
        // while the unparsable "abc" leaves the status at 1.
        assertHas(exec("click 10 shift-left"), "[Alice menu closed]\n[Alice] Type the new value in chat.");
        assertHas(exec("7"), "Player Teleport Delay | Status: 7 |");
        exec("click 10 shift-left");
        assertHas(exec("abc"), "Player Teleport Delay | Status: 1 |");
        // In public mode the value lives under the definition holder, and the claim's context
        // holds options for no other subject.
        assertEquals("1", this.claim.getOptionValue(Options.PLAYER_TELEPORT_DELAY, RalroLixPlugin.GD_DEFINITION_HOLDER, Set.of()));
        assertEquals(Set.of(RalroLixPlugin.GD_DEFINITION_HOLDER), PermissionUtil.getInstance().getOptions(this.claim.getContext()).keySet());

        // Slot 18 goes back and slot 1 picks Owner mode. There the delay starts at 0 again, and
        // changes are stored for the claim owner's subject, which is also what the internal lookup
        // for Alice returns.
        assertHas(exec("click 18", "click 1"), "Player Teleport Delay | Status: 0 |");
        assertHas(exec("click 10 right", "click 10 right"), "Player Teleport Delay | Status: 2 |");
        assertEquals("2", this.claim.getOptionValue(Options.PLAYER_TELEPORT_DELAY, this.claim.getOwnerPlayerData().getSubject(), Set.of()));
        assertEquals(2, GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Integer.class), alice, Options.PLAYER_TELEPORT_DELAY,
                this.claim));
    }

    @Test
    void valueStepsKeepTheirBoundsAndParseStoredText() {
        alice();
        // Definitions for options the registry does not define, in a group of their own.
        final DefinitionGroupCategory group = new DefinitionGroupCategory(null);
        // Putting the group into the minecraft preset makes the option menu list these
        // definitions. Each name is the id after its first nine characters, so
        // "ralrolix:max-level" shows as Max Level.
        RalroLixPlugin.getInstance().dataStore.getActiveFlagPresetMap(null).get("minecraft").getData().getGroups().put("test", group);
        for (Option<?> option : List.of(Options.ABANDON_RETURN_RATIO, Options.MAX_LEVEL, Options.MAX_SIZE_Y, Options.MAX_SNAPSHOT_CLAIM,
                Options.PLAYER_GAMEMODE, Options.PLAYER_KEEP_INVENTORY)) {
            group.getOptionDefinitions().put(option.getId(), (GDOptionDefinition) new GDOptionDefinition.OptionDefinitionBuilder()
                    .name(option.getId().substring(9)).group("test").preset("minecraft").defaultValue(option.getDefaultValue()).icon(Icon.builder().id("stone").build())
                    .optionData(new GDOptionData.OptionDataBuilder().option(option).build()).build());
        }
        // Owner mode lists the test group, with slots 0 to 5 following the order of the list
        // above.
        assertHas(exec("/gd gui", "click 4", "click 1", "click 0"), "  0: Abandon Return Ratio | Status: 1.0 |");

        // The snapshot limit cannot go lower from its start. A typed -1 blocks snapshot creation
        // and still cannot be decreased, while one right click brings it to 0, and a snapshot can
        // then be created.
        assertHas(exec("click 3 left"), "[Alice] This option has no value to decrease.");
        exec("click 3 shift-left", "-1");
        assertHas(exec("/claimsnapshot create one"), "You cannot create claim snapshots, or you reached your limit.");
        assertHas(exec("click 3 left"), "[Alice] This option has no value to decrease.");
        assertHas(exec("click 3 right"), "Max Snapshot Claim | Status: 0 |");
        assertHas(exec("/claimsnapshot create two"), "The snapshot was created.");

        // Typed 255 steps up to 256 with a right click.
        exec("click 1 shift-left", "255");
        assertHas(exec("click 1 right"), "Max Level | Status: 256 |");
        // At the world's height the level goes back to undefined.
        exec("click 1 right");
        assertFalse(PermissionUtil.getInstance().getOptions(this.claim.getContext()).toString().contains(Options.MAX_LEVEL.getId()));
        // From 1, a left click gives 256 instead of 0.
        exec("click 1 shift-left", "1");
        assertHas(exec("click 1 left"), "Max Level | Status: 256 |");
        assertHas(exec("click 2 shift-left", "5"), "Max Size Y | Status: 5 |");
        assertHas(exec("click 2 right"), "Max Size Y | Status: 6 |");

        // From 0.1, a left click on the return ratio shows 1.0. From -0.5, no decrease is offered
        // at all.
        exec("click 0 shift-left", "0.1");
        assertHas(exec("click 0 left"), "Abandon Return Ratio | Status: 1.0 |");
        exec("click 0 shift-left", "-0.5");
        assertHas(exec("click 0 left"), "[Alice] This option has no value to decrease.");

        // Pairs of stored text and the keep-inventory status expected after one click on slot 5.
        // The menu is reopened through slots 18 and 0 each time so that it reads the newly stored
        // text.
        final String[][] parsed = {{"1", "false"}, {"2", "undefined"}, {"0", "true"}, {"x", "true"}};
        for (String[] value : parsed) {
            PermissionUtil.getInstance().setOptionValue(RalroLixPlugin.GD_DEFINITION_HOLDER, Options.PLAYER_KEEP_INVENTORY.getId(), value[0],
                    Set.of(this.claim.getContext()));
            exec("click 18", "click 0");
            assertHas(exec("click 5"), "Player Keep Inventory | Status: " + value[1] + " |");
        }
        // Text that fits neither option is stored directly. One click shows gamemode as adventure,
        // and one right click shows the snapshot limit as 1.
        PermissionUtil.getInstance().setOptionValue(RalroLixPlugin.GD_DEFINITION_HOLDER, Options.PLAYER_GAMEMODE.getId(), "sideways", Set.of(this.claim.getContext()));
        PermissionUtil.getInstance().setOptionValue(RalroLixPlugin.GD_DEFINITION_HOLDER, Options.MAX_SNAPSHOT_CLAIM.getId(), "many", Set.of(this.claim.getContext()));
        exec("click 18", "click 0");
        assertHas(exec("click 4"), "Player Gamemode | Status: adventure |");
        assertHas(exec("click 3 right"), "Max Snapshot Claim | Status: 1 |");
    }
}
