/*
 * Builds shared parts of the chat menu pages: a title line from the "ui-main-menu-header" message,
 * a sub-header naming the claim at the player's location above the menu's own tabs, and a return
 * link. The return link reads the player's last pagination list from PaginationUtil and registers
 * a reusable callback that sends that list again. Labels come from MessageCache, and brackets and
 * separators come from TextHelper.
 */
package com.ralrolix.text;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.internal.pagination.PaginationList;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.event.HoverEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.text.action.GDCallbackHolder;
import com.ralrolix.util.PaginationUtil;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;

/**
 * Parts shared by the chat menus.
 */
public class GuiHelper {

    /**
     * The title of a chat menu, named after the menu ("claim", "player" or "snapshot").
     */
    public static Component getMainMenuHeader(ServerPlayer player, String menu) {
        final Component label;
        // Names match regardless of case, so "Claim" also picks the cached claim label.
        if (menu.equalsIgnoreCase("claim")) {
            label = MessageCache.getInstance().LABEL_CLAIM;
        } else if (menu.equalsIgnoreCase("player")) {
            label = MessageCache.getInstance().LABEL_PLAYER;
        } else if (menu.equalsIgnoreCase("snapshot")) {
            label = MessageCache.getInstance().LABEL_SNAPSHOT;
        } else {
            // Any other name only has its first letter upper-cased, e.g. "flags" becomes "Flags";
            // an empty name throws here, because substring(0, 1) needs at least one character.
            label = Component.text(menu.substring(0, 1).toUpperCase() + menu.substring(1));
        }
        // The chosen label fills the "menu" placeholder of the message.
        return RalroLixPlugin.getInstance().messageData.getMessage("ui-main-menu-header", ImmutableMap.of("menu", label));
    }

    /**
     * The claim the player stands in, followed by the menu's own header (its tabs).
     */
    public static Component getClaimSubHeader(ServerPlayer player, Component header) {
        final GDClaim claim = RalroLixPlugin.getInstance().dataStore.getClaimAt(player.serverLocation());
        // A claim without a display name shows its friendly type name; colorIfAbsent keeps a
        // colour the name already has and uses gold otherwise.
        final Component claimName = claim.getDisplayNameComponent().orElse(claim.getFriendlyNameType());
        return Component.text()
                .append(MessageCache.getInstance().LABEL_CLAIM.color(NamedTextColor.GRAY))
                .append(TextHelper.SEPARATOR)
                .append(claimName.colorIfAbsent(NamedTextColor.GOLD))
                .append(Component.newline())
                .append(header)
                .build();
    }

    /**
     * A link back to the chat page the player saw before this one; empty when there is none.
     */
    public static Component getReturnClaimComponent(ServerPlayer player) {
        final PaginationList previous = PaginationUtil.getInstance().getLastList(player.uniqueId());
        // Nothing has been recorded for this player yet, so there is no link to show.
        if (previous == null) {
            return Component.empty();
        }
        // The page is read now and captured by the callback, so a click returns to the page the
        // list was on when this link was built.
        final int page = previous.getLastPage();
        // The callback is registered without an owner, so it can be run any number of times, and
        // it always resends the list to this player.
        return Component.text()
                .append(TextHelper.whiteOpenBracket)
                .append(MessageCache.getInstance().LABEL_RETURN.color(NamedTextColor.AQUA))
                .append(TextHelper.whiteCloseBracket)
                .hoverEvent(HoverEvent.showText(MessageCache.getInstance().UI_CLICK_RETURN))
                .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(src -> previous.sendTo(player, page))))
                .build();
    }
}
