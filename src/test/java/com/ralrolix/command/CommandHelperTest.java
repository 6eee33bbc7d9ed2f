/*
 * Holds the static helpers dataOf and claimOf, which other command and menu tests use to reach a
 * player's data and current claim. The tests check the manager-trust rule behind claim commands:
 * owners, managers and players who ignore claims pass, builders do not, and an admin claim also
 * needs an admin node. They also check that claims are found by unique id or by friendly
 * identifier, with any letter case.
 */
package com.ralrolix.command;

import com.ralrolix.GDPlayerData;
import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.claim.GDClaim;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;

class CommandHelperTest extends PluginTestBase {

    /**
     * Looks the player up among those online, so the name must belong to a player who has already
     * joined; Optional.get throws if none is found. Then gets or creates that player's data for
     * the world they are in.
     */
    static GDPlayerData dataOf(String name) {
        final ServerPlayer player = Sponge.server().player(name).get();
        return RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(player.world(), player.uniqueId());
    }

    // The claim the player stands in.
    static GDClaim claimOf(String name) {
        return dataOf(name).currentClaim;
    }

    @Test
    void managerTrustPassesOwnersTrustedManagersAdminsAndThoseWhoIgnoreClaims() throws Exception {
        exec("join Alice op", "tp 1 64 1", "/gd claim create chunk");
        assertHas(exec("/claimgreeting owner"), "is now: owner");
        final GDClaim claim = claimOf("Alice");
        exec("join Bob", "grant ralrolix.user.claim.command.greeting", "tp 1 64 1");
        assertHas(exec("/claimgreeting bob"), "You need manager trust in Alice's claim to do that.");
        // Builder trust is not enough.
        claim.addUserTrust(Sponge.server().player("Bob").get().uniqueId(), TrustTypes.BUILDER);
        assertHas(exec("/claimgreeting bob"), "You need manager trust");
        // Manager trust lets Bob change the greeting.
        claim.addUserTrust(Sponge.server().player("Bob").get().uniqueId(), TrustTypes.MANAGER);
        assertHas(exec("/claimgreeting bob"), "is now: bob");
        exec("join Carol", "grant ralrolix.user.claim.command.greeting", "tp 1 64 1");
        // Carol has no trust at all, but ignoreClaims lets her through on a basic claim.
        dataOf("Carol").ignoreClaims = true;
        assertHas(exec("/claimgreeting carol"), "is now: carol");

        final Path file = this.configDir.resolve("claims/" + claim.getUniqueId() + ".conf");
        // Rewriting the saved type makes the claim an admin claim when it is loaded after the
        // restart.
        Files.writeString(file, Files.readString(file).replace("type=basic", "type=admin"));
        restart();
        exec("join Carol", "grant ralrolix.user.claim.command.greeting", "tp 1 64 1");
        dataOf("Carol").ignoreClaims = true;
        // On an admin claim, ignoreClaims no longer passes.
        assertHas(exec("/claimgreeting carol"), "You need manager trust");
        // The admin delete node for admin claims gives the access.
        assertHas(exec("grant ralrolix.admin.claim.command.delete.admin", "/claimgreeting carol"), "is now: carol");
    }

    @Test
    void claimsAreFoundByUniqueIdOrFriendlyIdentifierInAnyCase() throws Exception {
        exec("join Alice op", "tp 1 64 1", "/gd claim create chunk");
        final String id = claimOf("Alice").getUniqueId().toString();
        // The upper-case unique id still matches.
        assertHas(exec("console /gd claim greeting Hi " + id.toUpperCase()), "is now: Hi");
        // "nothing" is not a claim id, so it is kept in the greeting, and the console, which
        // stands nowhere, has no claim to use.
        assertHas(exec("console /gd claim greeting Hi nothing"), "The console must give a claim identifier.");
        final Path file = this.configDir.resolve("claims/" + id + ".conf");
        // An identifier line appended to the claim file gives the claim the friendly name "home"
        // after the restart.
        Files.writeString(file, Files.readString(file) + "identifier=home\n");
        restart();
        // "HOME" matches "home", so friendly identifiers ignore letter case.
        assertHas(exec("console /cfr HOME"), "[Confirm]");
        assertHas(exec("console /cfr away"), "No claim was found");
    }
}
