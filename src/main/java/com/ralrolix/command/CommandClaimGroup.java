/*
 * Builds the claim-group chat menu for one claim: it lists the claim's current group, then the
 * admin claim groups of the requested type in key order, each line carrying a clickable command.
 * Console senders get only those lines. Players get a paginated page with the main header, a claim
 * sub-header, return links and a footer made of an optional chat-capture control plus the caller's
 * pending messages. The messages list belongs to the caller and is emptied only on the player
 * path.
 */
package com.ralrolix.command;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.ClaimGroup;
import com.ralrolix.api.claim.ClaimGroupType;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.internal.pagination.PaginationList;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.JoinConfiguration;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.event.HoverEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.text.GuiHelper;
import com.ralrolix.text.TextHelper;
import com.ralrolix.util.ChatCaptureUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;

/**
 * The chat menu of claim groups.
 */
public class CommandClaimGroup {

    /**
     * A chat page with the claim's current group first, in purple brackets with a [-] link that
     * leaves it, then every other group of the type, each a link that joins it. The links run the
     * group commands with the claim's unique id, so they act on this claim. Captured chat
     * messages go in the footer once and are then cleared.
     */
    public static void showMainGUI(CommandCause sender, GDClaim claim, GDPermissionUser user, ClaimGroupType type, List<Component> messages, Component returnCommand) {
        final ClaimGroup currentGroup = claim.getClaimGroup();
        final List<Component> textList = new ArrayList<>();
        if (currentGroup != null) {
            textList.add(Component.text()
                    .append(TextHelper.purpleOpenBracket)
                    .append(Component.text(currentGroup.getName(), NamedTextColor.AQUA))
                    .append(TextHelper.purpleCloseBracket)
                    .append(Component.space())
                    .append(Component.text()
                        .append(TextHelper.whiteOpenBracket)
                        .append(Component.text("-", NamedTextColor.RED))
                        .append(TextHelper.whiteCloseBracket)
                        .hoverEvent(HoverEvent.showText(RalroLixPlugin.getInstance().messageData.getMessage("claimgroup-ui-click-unjoin", ImmutableMap.of(
                                "group", currentGroup.getName()))))
                        .clickEvent(ClickEvent.runCommand("/gd claimgroup admin unjoin " + claim.getUniqueId())).build())
                    .build());
        }
        // Copying into a TreeMap orders the groups by their map key, and the loop iterates over
        // the copy rather than the shared storage map.
        for (ClaimGroup group : new TreeMap<>(BaseStorage.ADMIN_CLAIMGROUPS_BY_NAME).values()) {
            // Groups of another type are skipped, and so is the current group, which is already
            // shown first with its leave link.
            if (group.getType() != type || (currentGroup != null && group.getUniqueId().equals(currentGroup.getUniqueId()))) {
                continue;
            }
            textList.add(Component.text()
                    .append(Component.text(group.getName(), NamedTextColor.GOLD))
                    .hoverEvent(HoverEvent.showText(RalroLixPlugin.getInstance().messageData.getMessage("claimgroup-ui-click-join", ImmutableMap.of(
                            "group", group.getName()))))
                    .clickEvent(ClickEvent.runCommand("/gd claimgroup admin join " + group.getName() + " " + claim.getUniqueId())).build());
        }
        // Reached when the claim has no group and no group of the requested type exists; the page
        // then shows a grey none label instead of an empty list.
        if (textList.isEmpty()) {
            textList.add(MessageCache.getInstance().LABEL_NONE.color(NamedTextColor.GRAY));
        }

        // Non-player senders get the plain lines joined by newlines. The return comes before the
        // messages are cleared, so the messages stay in the list.
        if (!(sender.subject() instanceof ServerPlayer)) {
            RalroLixPlugin.sendMessage(sender, Component.join(JoinConfiguration.separator(Component.newline()), textList));
            return;
        }
        final ServerPlayer player = (ServerPlayer) sender.subject();
        final List<Component> footerLines = new ArrayList<>();
        // The chat-capture control, tagged claimgroupadmin and carrying the return command, is
        // offered only to players with the capture permission.
        if (player.hasPermission("ralrolix.user.chat.capture")) {
            footerLines.add(ChatCaptureUtil.getInstance().createRecordChatComponent(player, claim, user.getInternalPlayerData(), "claimgroupadmin", returnCommand));
        }
        footerLines.addAll(messages);
        // The list must be mutable, because clearing an unmodifiable list throws
        // UnsupportedOperationException.
        messages.clear();
        final Component footer = Component.join(JoinConfiguration.separator(Component.newline()), footerLines);

        final Component mainHeader = GuiHelper.getMainMenuHeader(player, "claim");
        final List<Component> contents = new ArrayList<>();
        contents.add(GuiHelper.getClaimSubHeader(player, RalroLixPlugin.getInstance().messageData.getMessage("claimgroup-ui-title")));
        contents.add(GuiHelper.getReturnClaimComponent(player));
        // Callers may pass no return command; the claim return link is added in every case.
        if (returnCommand != null) {
            contents.add(returnCommand);
        }
        contents.addAll(textList);
        final PaginationList.Builder paginationBuilder = PaginationList.builder()
                .padFirstPage(true)
                .title(mainHeader)
                .padding(Component.text(" ").decoration(TextDecoration.STRIKETHROUGH, true))
                .contents(contents)
                .footer(footer);
        // sendGuiPage receives the builder and also the header, footer and contents it was built
        // from.
        TextHelper.sendGuiPage(paginationBuilder, player, mainHeader, footer, contents);
    }
}
