/*
 * Drives the inventory menus end to end through scripted joins, commands and slot clicks, and
 * checks that the player menu reports the figures set up beforehand and that its trust icon lists
 * the claim's trusted players by trust type. The state is built in a fixed order: both players
 * join, Alice claims a chunk, Bob gets builder trust, Alice's options and the economy switches are
 * set, and only then is the menu opened. The menu text is compared against exactly those values,
 * so each setup step must come before the menu is opened.
 */
package com.ralrolix.gui.inventory;

import static com.ralrolix.gui.inventory.InventoryGuiTest.lastMenu;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.ClaimContexts;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.util.PermissionUtil;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;

class InventoryGuiPlayerTest extends PluginTestBase {

    @Test
    void playerMenuShowsThePlayersFiguresAndOpensTheTrustMenu() {
        exec("join Bob", "join Alice op", "tp 1 64 1", "/gd claim create chunk");
        final ServerPlayer alice = Sponge.server().player("Alice").get();
        // The claim is looked up at Alice's location, so this step needs the earlier tp and claim
        // creation. Bob's builder trust is what the trusted players menu later shows at slot 2.
        RalroLixPlugin.getInstance().dataStore.getClaimAt(alice.serverLocation()).addUserTrust(Sponge.server().player("Bob").get().uniqueId(), TrustTypes.BUILDER);
        final GDPermissionUser user = PermissionHolderCache.getInstance().getOrCreateUser(alice);
        // The create limit of 3 is set only in the basic claim default context, so the expected
        // text shows Basic 3 while Subdivision and Town stay unlimited.
        PermissionUtil.getInstance().setOptionValue(user, Options.CREATE_LIMIT.getId(), "3", Set.of(new Context(ClaimContexts.CLAIM_DEFAULT, "basic")));
        PermissionUtil.getInstance().setOptionValue(user, Options.BONUS_BLOCKS.getId(), "256", Set.of());
        // Both economy switches are on so that the player menu includes the tax lines and the
        // dollar prices.
        RalroLixPlugin.getGlobalConfig().getData().economy.taxSystem = true;
        RalroLixPlugin.getGlobalConfig().getData().economy.economyMode = true;
        // The player menu sits at slot 5 of the main menu. The expected total of 1280 blocks is
        // the initial 1024 plus the 256 bonus blocks set above.
        assertEquals("[Alice menu] Player\n  0: Player info | Claim limits: Basic 3, Subdivision \u221e, Town \u221e | Claimable chunks: 4.0"
                + " | Claims: 1 (256 blocks) | Tax rate here: 1.0 | Town tax rate: Town : 1.0 | Claim tax rates: Basic : 1.0 Subdivision : 1.0"
                + " | Total tax: $2.56 | [Blocks] | Accrued blocks: 0 (+120 per hour) | Max accrued blocks: 80000 | Initial blocks: 1024"
                + " | Bonus blocks: 256 | Remaining blocks: 1024 | Total blocks: 1280 | Block price: $1.00 | Block sell price: $0.50"
                + " | Blocks you can buy: 1024\n  1: Trusted players | Who is trusted in this claim\n  9: Back | Return to the previous menu",
                lastMenu(exec("/gd gui", "click 5")));
        // Slot 1 of the player menu opens the trust list, with one icon per trust type and Bob
        // only under Builder.
        assertEquals("[Alice menu] Trusted players\n  0: Accessor | None\n  1: Container | None\n  2: Builder | Bob\n  3: Manager | None"
                + "\n  9: Back | Return to the previous menu", lastMenu(exec("click 1")));
    }
}
