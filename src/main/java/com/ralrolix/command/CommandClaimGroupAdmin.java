/*
 * Admin commands for putting claims into admin claim groups, taking them out, and creating or
 * deleting those groups. Two nested command classes expose the same actions. One sits under the
 * plugin's main alias; the other uses the claimgroupadmin and cga aliases, and its bare form opens
 * a menu. Both lowercase the group name and delegate to the shared public methods, which look
 * groups up by name in BaseStorage.ADMIN_CLAIMGROUPS_BY_NAME. Create acts at once, while join,
 * unjoin and delete only send a clickable prompt whose callback makes the change later.
 */
package com.ralrolix.command;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.RalroLix;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimGroup;
import com.ralrolix.api.claim.ClaimGroupSyncModes;
import com.ralrolix.api.claim.ClaimGroupTypes;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.lib.aikar.commands.BaseCommand;
import com.ralrolix.lib.aikar.commands.annotation.CommandAlias;
import com.ralrolix.lib.aikar.commands.annotation.CommandCompletion;
import com.ralrolix.lib.aikar.commands.annotation.CommandPermission;
import com.ralrolix.lib.aikar.commands.annotation.Default;
import com.ralrolix.lib.aikar.commands.annotation.Description;
import com.ralrolix.lib.aikar.commands.annotation.Optional;
import com.ralrolix.lib.aikar.commands.annotation.Subcommand;
import com.ralrolix.lib.aikar.commands.annotation.Syntax;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.TextComponent;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.event.HoverEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.text.TextHelper;
import com.ralrolix.text.action.GDCallbackHolder;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.service.permission.Subject;

public class CommandClaimGroupAdmin extends BaseCommand {

    /**
     * Exposes join, unjoin, create and delete as claimgroup admin subcommands of the main alias;
     * it holds no logic of its own.
     */
    @CommandAlias("%griefdefender")
    @Subcommand("claimgroup admin")
    @CommandPermission("ralrolix.admin.claim.command.group")
    public static class GDCommand extends CommandClaimGroupAdmin {

        @CommandCompletion("@gdclaimgroupsadmin @gdclaimids @gddummy")
        @Description("%claim-group-admin")
        @Syntax("join <group> [identifier]")
        @Subcommand("claimgroup admin join")
        public void onJoin(CommandCause sender, String group, @Optional String identifier) {
            // Every entry point lowercases the group name before it reaches the shared methods and
            // the name map.
            onGroupJoin(sender, group.toLowerCase(), identifier);
        }

        @CommandCompletion("@gdclaimids @gddummy")
        @Description("%claim-group-admin")
        @Syntax("unjoin [identifier]")
        @Subcommand("claimgroup admin unjoin")
        public void onUnjoin(CommandCause sender, @Optional String identifier) {
            onGroupUnjoin(sender, identifier);
        }

        @CommandCompletion("<group>")
        @Description("%claim-group-admin")
        @Syntax("create <group>")
        @Subcommand("claimgroup admin create")
        public void onCreate(CommandCause sender, String group, @Optional String[] args) {
            onGroupCreate(sender, group.toLowerCase(), args);
        }

        @CommandCompletion("@gdclaimgroupsadmin")
        @Description("%claim-group-admin")
        @Syntax("delete <group>")
        @Subcommand("claimgroup admin delete")
        public void onDelete(CommandCause sender, String group) {
            // Lowercasing matters for onGroupDelete, which lowercases each stored group name
            // before comparing it with this argument.
            onGroupDelete(sender, group.toLowerCase());
        }
    }

    /**
     * Shorter aliases for the same actions; with no subcommand, execute opens the claim group menu
     * instead.
     */
    @CommandAlias("claimgroupadmin|cga")
    @CommandPermission("ralrolix.admin.claim.command.group")
    public static class AliasCommand extends CommandClaimGroupAdmin {

        @Default
        public void execute(CommandCause sender) {
            // Manager trust is needed on the claim CommandHelper resolves for the sender, since
            // this form takes no identifier.
            final GDCommandResult result = CommandHelper.canSenderUseClaimCommand(sender, TrustTypes.MANAGER);
            if (!result.successful()) {
                return;
            }

            if (sender.subject() instanceof ServerPlayer) {
                // open claim GUI
                GDPermissionUser sourceUser = PermissionHolderCache.getInstance().getOrCreateUser((ServerPlayer) sender.subject());
                // The inventory menu is used when the sending player's data has
                // inventoryGuiEnabled set or the player's name starts with a dot; it is loaded
                // with the user, player and claim from the command result.
                if (sourceUser.getInternalPlayerData().inventoryGuiEnabled || ((ServerPlayer) sender.subject()).name().startsWith(".")) {
                    // open inventory menu
                    result.getUser().getInternalPlayerData().getInventoryGui().INVENTORY_GUI_CLAIMGROUP.loadMenu(result.getPlayerSource(), result.getClaim(), result.getUser().getInternalPlayerData());
                    return;
                }
            }
            // show chat menu gui
            CommandClaimGroup.showMainGUI(sender, result.getClaim(), result.getUser(), ClaimGroupTypes.ADMIN, new ArrayList<>(), null);
        }

        @CommandCompletion("@gdclaimgroupsadmin @gdclaimids @gddummy")
        @Description("%claim-group-admin")
        @Syntax("join <group> [identifier]")
        @Subcommand("join")
        public void onJoin(CommandCause sender, String group, @Optional String identifier) {
            onGroupJoin(sender, group.toLowerCase(), identifier);
        }

        @CommandCompletion("@gdclaimids @gddummy")
        @Description("%claim-group-admin")
        @Syntax("unjoin [identifier]")
        @Subcommand("unjoin")
        public void onUnjoin(CommandCause sender, @Optional String identifier) {
            onGroupUnjoin(sender, identifier);
        }

        @CommandCompletion("<group>")
        @Description("%claim-group-admin")
        @Syntax("create <group>")
        @Subcommand("create")
        public void onCreate(CommandCause sender, String group, @Optional String[] args) {
            onGroupCreate(sender, group.toLowerCase(), args);
        }

        @CommandCompletion("@gdclaimgroupsadmin")
        @Description("%claim-group-admin")
        @Syntax("delete <group>")
        @Subcommand("delete")
        public void onDelete(CommandCause sender, String group) {
            onGroupDelete(sender, group.toLowerCase());
        }
    }

    /**
     * An identifier that names a claim wins. Otherwise the group must exist, the sender must be a
     * player, and that player's current claim is used. For example, the console typing join spawn
     * with no identifier gets the not-found message if spawn is unknown, or the
     * identifier-required message if spawn exists.
     */
    public void onGroupJoin(CommandCause sender, String group, @Optional String identifier) {
        final ServerPlayer player = sender.subject() instanceof ServerPlayer ? (ServerPlayer) sender.subject() : null;
        GDClaim claim = CommandHelper.getClaimFromIdentifier(sender, identifier, false);
        if (claim == null) {
            // check if argument is an admin group
            if (BaseStorage.ADMIN_CLAIMGROUPS_BY_NAME.get(group) == null) {
                RalroLixPlugin.sendMessage(sender, RalroLixPlugin.getInstance().messageData.getMessage("claim-group-not-found", ImmutableMap.of(
                        "group", group)));
                return;
            }
            // The current-claim fallback needs a player, so the console must always pass an
            // identifier.
            if (player == null) {
                RalroLixPlugin.sendMessage(sender, MessageCache.getInstance().CLAIM_IDENTIFIER_REQUIRED_CONSOLE);
                return;
            }

            // Player data is looked up by the player's world and unique id, so the fallback is the
            // claim tracked for that player in their current world.
            GDPlayerData playerData = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(player.world(), player.uniqueId());
            claim = playerData.currentClaim;
        }
        // Wilderness is refused before any group change, whichever way the claim was found.
        if (claim.isWilderness()) {
            RalroLixPlugin.sendMessage(sender, MessageCache.getInstance().CLAIM_GROUP_WILDERNESS_NOT_SUPPORTED);
            return;
        }

        final ClaimGroup currentClaimGroup = claim.getClaimGroup();
        final ClaimGroup newClaimGroup = BaseStorage.ADMIN_CLAIMGROUPS_BY_NAME.get(group);
        // A claim already in a group is never moved silently: rejoining the same group
        // (case-insensitive) is refused, and switching groups asks for confirmation naming the
        // current group.
        if (currentClaimGroup != null) {
            if (currentClaimGroup.getName().equalsIgnoreCase(group)) {
                RalroLixPlugin.sendMessage(sender, RalroLixPlugin.getInstance().messageData.getMessage("claim-group-already-joined", ImmutableMap.of(
                        "group", group)));
                return;
            }
            // This check is needed because the earlier existence check ran only when no claim came
            // from the identifier.
            if (newClaimGroup == null) {
                RalroLixPlugin.sendMessage(sender, RalroLixPlugin.getInstance().messageData.getMessage("claim-group-not-found", ImmutableMap.of(
                        "group", group)));
                return;
            }
            final Component confirmationText = Component.text()
                .append(RalroLixPlugin.getInstance().messageData.getMessage("claim-group-already-joined-confirm", ImmutableMap.of(
                        "group", currentClaimGroup.getName())))
                .append(Component.text()
                    .append(Component.newline())
                    .append(TextHelper.whiteOpenBracket)
                    .append(MessageCache.getInstance().LABEL_CONFIRM.color(NamedTextColor.GREEN))
                    .append(TextHelper.whiteCloseBracket)
                    .append(Component.newline())
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(sender, setClaimGroupConfirmationConsumer(sender, claim, newClaimGroup), true)))
                    .hoverEvent(HoverEvent.showText(MessageCache.getInstance().UI_CLICK_CONFIRM)).build())
                .build();
            RalroLixPlugin.sendMessage(sender, confirmationText);
            return;
        }
        // The same existence check, for claims not yet in any group.
        if (newClaimGroup == null) {
            RalroLixPlugin.sendMessage(sender, RalroLixPlugin.getInstance().messageData.getMessage("claim-group-not-found", ImmutableMap.of(
                    "group", group)));
            return;
        }
        // The prompt names the claim by its display name when one is set, else by its friendly
        // type name.
        final Component confirmationText = Component.text()
            .append(RalroLixPlugin.getInstance().messageData.getMessage("claim-group-join-confirm", ImmutableMap.of(
                    "claim_name", claim.getDisplayNameComponent().isPresent() ? claim.getDisplayNameComponent().get() : claim.getFriendlyNameType(),
                    "group", group)))
            .append(Component.text()
                .append(Component.newline())
                .append(TextHelper.whiteOpenBracket)
                .append(MessageCache.getInstance().LABEL_CONFIRM.color(NamedTextColor.GREEN))
                .append(TextHelper.whiteCloseBracket)
                .append(Component.newline())
                .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(sender, setClaimGroupConfirmationConsumer(sender, claim, newClaimGroup), true)))
                .hoverEvent(HoverEvent.showText(MessageCache.getInstance().UI_CLICK_CONFIRM)).build())
            .build();

        RalroLixPlugin.sendMessage(sender, confirmationText);
    }

    /**
     * Resolves the claim the same way as onGroupJoin but needs no group name; the claim's current
     * group name is captured for the prompt and the success message.
     */
    public void onGroupUnjoin(CommandCause sender, @Optional String identifier) {
        final ServerPlayer player = sender.subject() instanceof ServerPlayer ? (ServerPlayer) sender.subject() : null;
        GDClaim claim = CommandHelper.getClaimFromIdentifier(sender, identifier, false);
        if (claim == null) {
            if (player == null) {
                RalroLixPlugin.sendMessage(sender, MessageCache.getInstance().CLAIM_IDENTIFIER_REQUIRED_CONSOLE);
                return;
            }
            final GDPlayerData playerData = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(player.world(), player.uniqueId());
            claim = playerData.currentClaim;
        }
        if (claim.isWilderness()) {
            RalroLixPlugin.sendMessage(sender, MessageCache.getInstance().CLAIM_GROUP_WILDERNESS_NOT_SUPPORTED);
            return;
        }

        final ClaimGroup currentClaimGroup = claim.getClaimGroup();
        // A claim in no group gets the not-joined message instead of a prompt.
        if (currentClaimGroup == null) {
            RalroLixPlugin.sendMessage(sender, MessageCache.getInstance().CLAIM_GROUP_NOT_JOINED);
            return;
        }
        final Component confirmationText = Component.text()
            .append(RalroLixPlugin.getInstance().messageData.getMessage("claim-group-unjoin-confirm", ImmutableMap.of(
                    "claim_name", claim.getDisplayNameComponent().isPresent() ? claim.getDisplayNameComponent().get() : claim.getFriendlyNameType(),
                    "group", currentClaimGroup.getName())))
            .append(Component.text()
                .append(Component.newline())
                .append(TextHelper.whiteOpenBracket)
                .append(MessageCache.getInstance().LABEL_CONFIRM.color(NamedTextColor.GREEN))
                .append(TextHelper.whiteCloseBracket)
                .append(Component.newline())
                .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(sender, removeConfirmationConsumer(sender, claim, currentClaimGroup.getName()), true)))
                .hoverEvent(HoverEvent.showText(MessageCache.getInstance().UI_CLICK_CONFIRM)).build())
            .build();

        RalroLixPlugin.sendMessage(sender, confirmationText);
    }

    /**
     * Unlike join, unjoin and delete, creation happens immediately with no confirmation; an
     * existing name is refused before anything is built.
     */
    public void onGroupCreate(CommandCause sender, String group, @Optional String[] args) {
        if (BaseStorage.ADMIN_CLAIMGROUPS_BY_NAME.get(group) != null) {
            // admin group already exists
            RalroLixPlugin.sendMessage(sender, RalroLixPlugin.getInstance().messageData.getMessage("claim-group-already-exists", ImmutableMap.of(
                    "group", group)));
            return;
        }

        // The new group is built with the ADMIN type and the ALL sync mode.
        ClaimGroup.builder().name(group).type(ClaimGroupTypes.ADMIN).syncMode(ClaimGroupSyncModes.ALL).build();
        RalroLixPlugin.sendMessage(sender, RalroLixPlugin.getInstance().messageData.getMessage("claim-group-create-admin-group-success", ImmutableMap.of(
                "group", group)));
    }

    /**
     * The prompt shows how many claims hold the group, counted when the prompt is built; the count
     * is not rechecked when deletion is confirmed.
     */
    public void onGroupDelete(CommandCause sender, String group) {
        if (BaseStorage.ADMIN_CLAIMGROUPS_BY_NAME.get(group) == null) {
            RalroLixPlugin.sendMessage(sender, RalroLixPlugin.getInstance().messageData.getMessage("claim-group-not-found", ImmutableMap.of(
                    "group", group)));
            return;
        }

        int count = 0;
        // count claims and child claims that belong to the group
        for (Claim claim : RalroLix.getCore().getAllClaims()) {
            // The null check skips claims in no group; stored names are lowercased because the
            // caller lowercased the argument, so Spawn and spawn both count.
            if (claim.getClaimGroup() != null && claim.getClaimGroup().getName().toLowerCase().equals(group)) {
                count++;
            }
            // Children returned by getChildren(true) are counted separately from their parent.
            // Example: two top-level claims in the group plus one child of a third claim give a
            // count of 3.
            for (Claim childClaim : claim.getChildren(true)) {
                if (childClaim.getClaimGroup() != null && childClaim.getClaimGroup().getName().toLowerCase().equals(group)) {
                    count++;
                }
            }
        }

        final Component confirmationText = Component.text()
            .append(RalroLixPlugin.getInstance().messageData.getMessage("claim-group-delete-confirm", ImmutableMap.of(
                    "group", group,
                    "claim-count", count)))
            .append(Component.text()
                .append(Component.newline())
                .append(TextHelper.whiteOpenBracket)
                .append(MessageCache.getInstance().LABEL_CONFIRM.color(NamedTextColor.GREEN))
                .append(TextHelper.whiteCloseBracket)
                .append(Component.newline())
                .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(sender, deleteConfirmationConsumer(sender, group), true)))
                .hoverEvent(HoverEvent.showText(MessageCache.getInstance().UI_CLICK_CONFIRM)).build())
            .build();

        RalroLixPlugin.sendMessage(sender, confirmationText);
    }

    /**
     * On confirmation the group's unique id is written into the claim data and saved, and then a
     * group context is created for the claim from that same id.
     */
    private static Consumer<Subject> setClaimGroupConfirmationConsumer(CommandCause sender, GDClaim claim, ClaimGroup newClaimGroup) {
        return confirm -> {
            // assign admin group
            claim.getData().setClaimGroupUniqueId(newClaimGroup.getUniqueId());
            claim.getData().save();
            claim.createClaimGroupContext(newClaimGroup.getUniqueId());

            RalroLixPlugin.sendMessage(sender, RalroLixPlugin.getInstance().messageData.getMessage("claim-group-join-admin-group-success", ImmutableMap.of(
                    "claim_name", claim.getDisplayNameComponent().isPresent() ? claim.getDisplayNameComponent().get() : claim.getFriendlyNameType(),
                    "group", newClaimGroup.getName())));
        };
    }

    /**
     * Clearing the stored group id and saving is the whole change; the group name is passed in
     * only for the success message.
     */
    private static Consumer<Subject> removeConfirmationConsumer(CommandCause sender, GDClaim claim, String group) {
        return confirm -> {
            // remove group id
            claim.getData().setClaimGroupUniqueId(null);
            claim.getData().save();
            RalroLixPlugin.sendMessage(sender, RalroLixPlugin.getInstance().messageData.getMessage("claim-group-unjoin-player-group-success", ImmutableMap.of(
                    "claim_name", claim.getDisplayNameComponent().isPresent() ? claim.getDisplayNameComponent().get() : claim.getFriendlyNameType(),
                    "group", group)));
        };
    }

    /**
     * Deletion goes through the core by the lowercased name. Like the other consumers, this one
     * ignores the confirming subject and reports to the sender captured when the prompt was built.
     */
    private static Consumer<Subject> deleteConfirmationConsumer(CommandCause sender, String group) {
        return confirm -> {
            // delete admin group
            RalroLix.getCore().deleteAdminClaimGroup(group);
            RalroLixPlugin.sendMessage(sender, RalroLixPlugin.getInstance().messageData.getMessage("claim-group-delete-admin-group-success", ImmutableMap.of(
                    "group", group)));
        };
    }
}
