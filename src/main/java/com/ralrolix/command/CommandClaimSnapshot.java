/*
 * Lets a player with manager trust in their current claim create, apply and delete named claim
 * snapshots, and browse them in chat or in an inventory menu. Every command handler runs the same
 * chain: parse key=value contexts from the arguments, pass the claim command check, check snapshot
 * permission and limits, check the edit right, then look up or change the snapshot in the store
 * for its type. Claim snapshots live on the claim itself. User snapshots live in the player's
 * data, grouped by name. Admin and public snapshots live in the shared storage maps, also grouped.
 * The chat browser builds click callbacks that reopen the list, show a group, or ask for
 * confirmation before restoring or deleting.
 */
package com.ralrolix.command;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDBootstrap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.RalroLix;
import com.ralrolix.api.claim.ApplyType;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimSnapshot;
import com.ralrolix.api.claim.ClaimSnapshotType;
import com.ralrolix.api.claim.ClaimSnapshotTypes;
import com.ralrolix.api.claim.SnapshotApplySettings;
import com.ralrolix.api.claim.SnapshotCreateSettings;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.internal.pagination.PaginationList;
import com.ralrolix.lib.aikar.commands.BaseCommand;
import com.ralrolix.lib.aikar.commands.InvalidCommandArgument;
import com.ralrolix.lib.aikar.commands.annotation.CommandAlias;
import com.ralrolix.lib.aikar.commands.annotation.CommandCompletion;
import com.ralrolix.lib.aikar.commands.annotation.CommandPermission;
import com.ralrolix.lib.aikar.commands.annotation.Default;
import com.ralrolix.lib.aikar.commands.annotation.Description;
import com.ralrolix.lib.aikar.commands.annotation.Optional;
import com.ralrolix.lib.aikar.commands.annotation.Subcommand;
import com.ralrolix.lib.aikar.commands.annotation.Syntax;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.TextComponent;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.event.HoverEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.permission.GDPermissionManager;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.registry.ApplyTypeRegistryModule;
import com.ralrolix.registry.ClaimSnapshotTypeRegistryModule;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.text.GuiHelper;
import com.ralrolix.text.TextHelper;
import com.ralrolix.text.action.GDCallbackHolder;
import com.ralrolix.util.CauseContextHelper;
import com.ralrolix.util.ChatCaptureUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;

import org.spongepowered.api.Sponge;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.service.permission.Subject;

/**
 * Holds the command handlers and chat UI shared by the two nested command classes below. Neither
 * nested class has logic of its own beyond lowercasing the snapshot name, so any change to
 * parsing, permission checks or storage lookups belongs here.
 */
@CommandAlias("%griefdefender")
@CommandPermission("ralrolix.advanced.user.claim.command.snapshot")
public class CommandClaimSnapshot extends BaseCommand {

    /**
     * Registers the standalone claimsnapshot alias, with create, apply and delete as its own
     * subcommands; running the alias bare opens the browser through the default handler.
     */
    @CommandAlias("claimsnapshot")
    @CommandPermission("ralrolix.advanced.user.claim.command.snapshot")
    public static class AliasCommand extends CommandClaimSnapshot {
        @Default
        @Description("%claim-snapshot")
        public void execute(ServerPlayer player) {
            showSnapshotGUI(player);
        }

        @CommandCompletion("<name> @gdsnapshotcontexts")
        @Description("Manages claim snapshots. Use '/claimsnapshot create <name>' to create a snapshot of claim.")
        @Subcommand("create")
        @Syntax("create <name> [<contexts>]")
        public void onCreate(ServerPlayer player, String name, @Optional String[] args) throws CommandException, InvalidCommandArgument {
            // Names are lowercased before any lookup or creation, so stored keys are always
            // lowercase when they come through these commands, and "Spawn" and "spawn" refer to
            // the same snapshot.
            onSnapshotCreate(player, name.toLowerCase(), args);
        }

        @CommandCompletion("<name> @gdsnapshotcontexts")
        @Description("Manages claim snapshots. Use '/gd snapshot apply <name>' to apply a claim snapshot.")
        @Subcommand("apply")
        @Syntax("apply <name> [<contexts>]")
        public void onApply(ServerPlayer player, String name,  @Optional String[] args) throws CommandException, InvalidCommandArgument {
            onSnapshotApply(player, name.toLowerCase(), args);
        }

        @CommandCompletion("<name>")
        @Description("Manages claim snapshots. Use '/claimsnapshot delete <name>' to delete a snapshot of claim.")
        @Subcommand("delete")
        @Syntax("delete <name>")
        public void onDelete(ServerPlayer player, String name,  @Optional String[] args) throws CommandException, InvalidCommandArgument {
            onSnapshotDelete(player, name.toLowerCase(), args);
        }
    }

    /**
     * Registers the same three actions and the browser as "snapshot …" subcommands under the main
     * plugin alias, so both command paths end in the same inherited handlers.
     */
    @CommandAlias("%griefdefender")
    @CommandPermission("ralrolix.advanced.user.claim.command.snapshot")
    public static class GDCommand extends CommandClaimSnapshot {
        @Description("%claim-snapshot")
        @Subcommand("snapshot")
        public void execute(ServerPlayer player) {
            showSnapshotGUI(player);
        }

        @CommandCompletion("<name> @gdsnapshotcontexts")
        @Description("Manages claim snapshots. Use '/claimsnapshot create <name>' to create a snapshot of claim.")
        @Subcommand("snapshot create")
        @Syntax("create <name> [<contexts>]")
        public void onCreate(ServerPlayer player, String name, @Optional String[] args) throws CommandException, InvalidCommandArgument {
            onSnapshotCreate(player, name.toLowerCase(), args);
        }

        @CommandCompletion("<name> @gdsnapshotcontexts")
        @Description("Manages claim snapshots. Use '/gd snapshot apply <name>' to apply  a snapshot.")
        @Subcommand("snapshot apply")
        @Syntax("apply <name> [<contexts>]")
        public void onApply(ServerPlayer player, String name,  @Optional String[] args) throws CommandException, InvalidCommandArgument {
            onSnapshotApply(player, name.toLowerCase(), args);
        }

        @CommandCompletion("<name>")
        @Description("Manages claim snapshots. Use '/claimsnapshot delete <name>' to delete a snapshot.")
        @Subcommand("snapshot delete")
        @Syntax("delete <name>")
        public void onDelete(ServerPlayer player, String name,  @Optional String[] args) throws CommandException, InvalidCommandArgument {
            onSnapshotDelete(player, name.toLowerCase(), args);
        }
    }

    /**
     * Opens the snapshot browser for the claim the player is in, choosing between the paginated
     * chat list and the inventory menu.
     */
    public void showSnapshotGUI(ServerPlayer player) {
        // Manager trust is required; on failure the helper is relied on to tell the player why,
        // since this method returns silently.
        final GDCommandResult result = CommandHelper.canSenderUseClaimCommand(player, TrustTypes.MANAGER);
        if (!result.successful()) {
            return;
        }

        final GDClaim claim = result.getClaim();
        final GDPermissionUser user = result.getUser();
        final GDPlayerData playerData = user.getInternalPlayerData();
        // The chat list is used only when the player has the inventory GUI turned off and the name
        // does not start with a dot; it always opens on the claim tab.
        if (!playerData.inventoryGuiEnabled && !player.name().startsWith(".")) {
            showSnapshots(player, claim, playerData, ClaimSnapshotTypes.CLAIM, null);
            return;
        }
        // Otherwise the claim snapshot inventory menu, held on the player's own data, is loaded
        // for the same claim and player data.
        result.getUser().getInternalPlayerData().getInventoryGui().INVENTORY_GUI_CLAIMSNAPSHOT.loadMenu(result.getPlayerSource(), result.getClaim(), result.getUser().getInternalPlayerData());
    }

    /**
     * Creates a snapshot of the current claim under the given name. The group and type contexts
     * are read first, then permission, limit and edit checks run, and a name that already exists
     * in the target store is refused.
     */
    public void onSnapshotCreate(ServerPlayer player, String name, @Optional String[] args) throws CommandException, InvalidCommandArgument {
        String group = null;
        ClaimSnapshotType type = ClaimSnapshotTypes.CLAIM;
        // Only arguments shaped like key=value survive; the full set is also handed to the
        // settings builder below, which validates every key.
        final Set<String> contexts = this.getContexts(args);
        for (String context : contexts) {
            // For "group=base" the parts are "group" and "base". Something like "group=" splits to
            // one part, since trailing empty strings are dropped, and is skipped here.
            final String[] parts = context.split("=");
            if (parts.length < 2) {
                continue;
            }
            if (parts[0].equalsIgnoreCase("group")) {
                group = parts[1];
                continue;
            } else if (parts[0].equalsIgnoreCase("type")) {
                // The type id is looked up in the registry; an unknown id stops the command with
                // an invalid-type message before any claim check runs.
                type = ClaimSnapshotTypeRegistryModule.getInstance().getById(parts[1]).orElse(null);
                if (type == null) {
                    RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-invalid-type", ImmutableMap.of(
                        "type", parts[1])));
                    return;
                }
            }
        }
        // No description is ever supplied from the command line; null is passed on to the settings
        // builder.
        Component description = null;

        final GDCommandResult result = CommandHelper.canSenderUseClaimCommand(player, TrustTypes.MANAGER);
        if (!result.successful()) {
            return;
        }

        final GDClaim claim = result.getClaim();
        final GDPermissionUser user = result.getUser();
        final GDPlayerData playerData = user.getInternalPlayerData();
        // Passing true makes the check enforce the claim or user snapshot count limit, which apply
        // and delete do not.
        if (!checkSnapshotCreatePermission(claim, player, playerData, type, true)) {
            return;
        }
        // allowEdit returns null when the player may edit the claim, and a ready-made denial
        // message otherwise.
        final Component denyMessage = claim.allowEdit(player);
        if (denyMessage != null) {
            RalroLixPlugin.sendMessage(player, denyMessage);
            return;
        }

        // A null result means a context was rejected and the player was already told why, so the
        // command simply stops.
        final SnapshotCreateSettings snapshotSettings = getSnapshotCreateSettings(player, claim, name, group, description, type, contexts);
        if (snapshotSettings == null) {
            return;
        }

        ClaimSnapshot snapshot = null;
        // The built settings are taken as the final word on type and group, so the duplicate check
        // below looks in the same place the snapshot will be stored.
        if (snapshotSettings.getType() != null) {
            type = snapshotSettings.getType();
        }
        group = snapshotSettings.getGroup();
        // The duplicate search mirrors getClaimSnapshot: with no group, admin, user and public
        // snapshots sit under the "_root_" group map, while claim snapshots sit directly in the
        // claim's own map.
        if (group == null) {
            if (type == ClaimSnapshotTypes.ADMIN) {
                final Map<String, ClaimSnapshot> snapshots = BaseStorage.ADMIN_SNAPSHOTS.get("_root_");
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else if (type == ClaimSnapshotTypes.USER) {
                final Map<String, ClaimSnapshot> snapshots = playerData.getClaimSnapshots().get("_root_");
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                final Map<String, ClaimSnapshot> snapshots = BaseStorage.PUBLIC_SNAPSHOTS.get("_root_");
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else {
                // Ungrouped claim snapshots are keyed by the bare name.
                snapshot = claim.getSnapshots().get(name);
            }
        } else {
            if (type == ClaimSnapshotTypes.ADMIN) {
                final Map<String, ClaimSnapshot> snapshots = BaseStorage.ADMIN_SNAPSHOTS.get(group);
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else if (type == ClaimSnapshotTypes.USER) {
                final Map<String, ClaimSnapshot> snapshots = playerData.getClaimSnapshots().get(group);
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                final Map<String, ClaimSnapshot> snapshots = BaseStorage.PUBLIC_SNAPSHOTS.get(group);
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else {
                // Grouped claim snapshots share the claim's single map, keyed as "group:name";
                // group "base" and name "spawn" give the key "base:spawn".
                snapshot = claim.getSnapshots().get(group + ":" + name);
            }
        }
        // An existing snapshot blocks creation; the message names the group too when one was
        // given.
        if (snapshot != null) {
            if (group != null) {
                RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-name-exists-group", ImmutableMap.of(
                    "name", name,
                    "group", group)));
            } else {
                RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-name-exists", ImmutableMap.of(
                    "name", name)));
            }
            return;
        }
        // The start message goes out before createSnapshot runs; a null snapshot from it is
        // reported as a failure.
        RalroLixPlugin.sendMessage(player, MessageCache.getInstance().SNAPSHOT_CREATE);
        snapshot = claim.createSnapshot(name, null, snapshotSettings);
        if (snapshot != null) {
            RalroLixPlugin.sendMessage(player, MessageCache.getInstance().SNAPSHOT_CREATE_COMPLETE);
        } else {
            RalroLixPlugin.sendMessage(player, MessageCache.getInstance().SNAPSHOT_CREATE_FAIL);
        }
    }

    /**
     * Applies a named snapshot to the current claim. Lookup follows the same type and group rules
     * as creation, and any contexts also become apply settings.
     */
    public void onSnapshotApply(ServerPlayer player, String name,  @Optional String[] args) throws CommandException, InvalidCommandArgument  {
        String group = null;
        ClaimSnapshotType type = ClaimSnapshotTypes.CLAIM;
        final Set<String> contexts = this.getContexts(args);
        for (String context : contexts) {
            final String[] parts = context.split("=");
            if (parts.length < 2) {
                continue;
            }
            if (parts[0].equalsIgnoreCase("group")) {
                group = parts[1];
                continue;
            } else if (parts[0].equalsIgnoreCase("type")) {
                type = ClaimSnapshotTypeRegistryModule.getInstance().getById(parts[1]).orElse(null);
                if (type == null) {
                    RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-invalid-type", ImmutableMap.of(
                        "type", parts[1])));
                    return;
                }
            }
        }

        final GDCommandResult commandResult = CommandHelper.canSenderUseClaimCommand(player, TrustTypes.MANAGER);
        if (!commandResult.successful()) {
            return;
        }

        final GDClaim claim = commandResult.getClaim();
        final GDPermissionUser user = commandResult.getUser();
        final GDPlayerData playerData = user.getInternalPlayerData();
        // Passing false checks only the type permission, so reaching the count limit never blocks
        // applying a snapshot.
        if (!checkSnapshotCreatePermission(claim, player, playerData, type, false)) {
            return;
        }
        final Component denyMessage = claim.allowEdit(player);
        if (denyMessage != null) {
            RalroLixPlugin.sendMessage(player, denyMessage);
            return;
        }

        // A missing snapshot ends the command with a not-found message naming the lowercased name.
        final ClaimSnapshot snapshot = getClaimSnapshot(claim, group, name, type, playerData);
        if (snapshot == null) {
            RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-not-found", ImmutableMap.of(
                    "name", name)));
            return;
        }

        // The apply notice is sent before the apply settings are parsed, so it can precede an
        // invalid-setting message.
        RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-apply", ImmutableMap.of(
                    "name", name)));

        SnapshotApplySettings applySettings = null;
        // With no contexts the settings stay null and the plain apply overload is used. Group and
        // type contexts make the set non-empty, and the apply parser skips them; so "group=base"
        // alone yields a builder with nothing set on it.
        if (!contexts.isEmpty()) {
            applySettings = getSnapshotApplySettings(player, contexts);
            if (applySettings == null) {
                return;
            }
        }

        // The boolean from apply picks the success or failure message; nothing else is done with
        // it.
        boolean result = applySettings == null ? snapshot.apply(claim) : snapshot.apply(claim, applySettings);
        if (result) {
            RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-apply-success", ImmutableMap.of(
                        "name", name)));
        } else {
            RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-apply-fail", ImmutableMap.of(
                        "name", name)));
        }
    }

    /**
     * Deletes a named snapshot after the same context parsing, claim command check, permission
     * check and edit check as apply, then routes the removal to the store that owns its type.
     */
    public void onSnapshotDelete(ServerPlayer player, String name,  @Optional String[] args) throws CommandException, InvalidCommandArgument {
        String group = null;
        ClaimSnapshotType type = ClaimSnapshotTypes.CLAIM;
        final Set<String> contexts = this.getContexts(args);
        for (String context : contexts) {
            final String[] parts = context.split("=");
            if (parts.length < 2) {
                continue;
            }
            if (parts[0].equalsIgnoreCase("group")) {
                group = parts[1];
                continue;
            } else if (parts[0].equalsIgnoreCase("type")) {
                type = ClaimSnapshotTypeRegistryModule.getInstance().getById(parts[1]).orElse(null);
                if (type == null) {
                    RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-invalid-type", ImmutableMap.of(
                        "type", parts[1])));
                    return;
                }
            }
        }
        final GDCommandResult commandResult = CommandHelper.canSenderUseClaimCommand(player, TrustTypes.MANAGER);
        if (!commandResult.successful()) {
            return;
        }

        final GDClaim claim = commandResult.getClaim();
        final GDPermissionUser user = commandResult.getUser();
        final GDPlayerData playerData = user.getInternalPlayerData();
        // Passing false means only the type permission matters; the count limit does not apply to
        // deletion.
        if (!checkSnapshotCreatePermission(claim, player, playerData, type, false)) {
            return;
        }
        if (!checkSnapshotCreatePermission(claim, player, playerData, type, false)) {
            return;
        }
        final Component denyMessage = claim.allowEdit(player);
        if (denyMessage != null) {
            RalroLixPlugin.sendMessage(player, denyMessage);
            return;
        }

        // The snapshot must be found before deletion, so a wrong group or type gives not-found
        // rather than a silent no-op.
        final ClaimSnapshot snapshot = getClaimSnapshot(claim, group, name, type, playerData);
        if (snapshot == null) {
            RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-not-found", ImmutableMap.of(
                    "name", name)));
            return;
        }
        // Deletion goes through the owner of each type: the core for admin and public snapshots,
        // the claim for claim snapshots (under the key "group:name" when grouped), and the player
        // data for user snapshots.
        if (type == ClaimSnapshotTypes.ADMIN) {
            RalroLix.getCore().deleteAdminClaimSnapshot(group, name);
        } else if (type == ClaimSnapshotTypes.CLAIM) {
            claim.deleteSnapshot(group == null ? name : group + ":" + name);
        } else if (type == ClaimSnapshotTypes.PUBLIC) {
            RalroLix.getCore().deletePublicClaimSnapshot(group, name);
        } else {
            playerData.deleteSnapshot(group, name);
        }
        // The deleted message names only the snapshot, not its group or type.
        RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-deleted", ImmutableMap.of(
                    "name", name)));
    }

    /**
     * Builds a callback that, when run, posts a clickable confirm label; clicking it runs the
     * creator-apply callback below. The third argument to createCallbackRunCommand is passed as
     * true here as in the other confirmation prompts.
     */
    private static Consumer<Subject> displayConfirmationConsumer(Subject src, Claim claim, ClaimSnapshot snapshot) {
        return confirm -> {
            final Component schematicConfirmationText = Component.text()
                    .append(Component.newline())
                    .append(TextHelper.whiteOpenBracket)
                    .append(MessageCache.getInstance().LABEL_CONFIRM.color(NamedTextColor.GREEN))
                    .append(TextHelper.whiteCloseBracket)
                    .append(Component.newline())
                    .clickEvent(ClickEvent.runCommand(
                            GDCallbackHolder.getInstance().createCallbackRunCommand(src, createConfirmationConsumer(src, claim, snapshot), true)))
                    .hoverEvent(HoverEvent.showText(RalroLixPlugin.getInstance().messageData.getMessage("snapshot-restore-confirmation")))
                    .build();
            RalroLixPlugin.sendMessage(src, schematicConfirmationText);
        };
    }
    
    /**
     * When confirmed, the snapshot is applied to its creator rather than to a given claim, and the
     * player is told the restore went through, by snapshot name.
     */
    private static Consumer<Subject> createConfirmationConsumer(Subject src, Claim claim, ClaimSnapshot snapshot) {
        return confirm -> {
            snapshot.applyToCreator();
            final Component message = RalroLixPlugin.getInstance().messageData.getMessage("snapshot-restore-confirmed",
                    ImmutableMap.of(
                            "name", snapshot.getName()));
            RalroLixPlugin.sendMessage(src, message);
        };
    }

    /**
     * Turns the create contexts into SnapshotCreateSettings. Each context must be a known setting
     * with a valid value, or null is returned after messaging the sender; callers must treat null
     * as "already reported, stop".
     */
    public static SnapshotCreateSettings getSnapshotCreateSettings(Subject src, Claim claim, String name, String group, Component description, ClaimSnapshotType type, Set<String> contexts) {
        // Non-player subjects get no user id on the settings.
        ServerPlayer player = src instanceof ServerPlayer ? (ServerPlayer) src : null;
        // With no contexts only group, user and type are set, leaving every copy flag at the
        // builder's defaults.
        if (contexts.isEmpty()) {
            final SnapshotCreateSettings.Builder builder = SnapshotCreateSettings.builder();
            if (group != null) {
                builder.group(group);
            }
            if (player != null) {
                builder.user(player.uniqueId());
            }
            builder.type(type);
            return builder.build();
        }

        final SnapshotCreateSettings.Builder builder = SnapshotCreateSettings.builder();
        for (String context : contexts) {
            // Every context here must carry a value; a bare key sends the invalid-setting message
            // and aborts the whole build.
            final String[] parts = context.split("=");
            if (parts.length < 2) {
                RalroLixPlugin.sendMessage(src, MessageCache.getInstance().SNAPSHOT_INVALID_SETTING);
                return null;
            }
            // Names and values are compared lowercased, so "Claim=TRUE" is accepted the same as
            // "claim=true".
            final String settingName = parts[0].toLowerCase();
            final String valueStr = parts[1].toLowerCase();
            // Boolean settings only accept true or false
            if (!(settingName.equals("claim") 
                || settingName.equals("option")
                || settingName.equals("permission")
                || settingName.equals("trust") 
                || settingName.equals("children")
                || settingName.equals("schematic"))
                || (valueStr.equals("true") || valueStr.equals("false"))) {
            } else {
                // Reached only for one of the six boolean names with a value other than true or
                // false; "children=yes" lands here and aborts the build.
                RalroLixPlugin.sendMessage(src, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-invalid-setting-value", ImmutableMap.of(
                    "value", valueStr)));
                return null;
            }

            if (settingName.equals("claim")) {
                // The original-case value is parsed, which works because Boolean.valueOf ignores
                // case; by this point the value is known to be true or false.
                final boolean value = Boolean.valueOf(parts[1]);
                builder.copyClaimSettings(value);
            } else if (settingName.equals("option")) {
                final boolean value = Boolean.valueOf(parts[1]);
                builder.copyOptions(value);
            } else if (settingName.equals("permission")) {
                final boolean value = Boolean.valueOf(parts[1]);
                builder.copyPermissions(value);
            } else if (settingName.equals("trust")) {
                final boolean value = Boolean.valueOf(parts[1]);
                builder.copyTrust(value);
            } else if (settingName.equals("children")) {
                final boolean value = Boolean.valueOf(parts[1]);
                builder.children(value);
            } else if (settingName.equals("schematic")) {
                final boolean value = Boolean.valueOf(parts[1]);
                builder.createSchematic(value);
            } else if (settingName.equals("group")) {
                // "_root_" is the map key for ungrouped snapshots, so a user group with that name
                // is refused.
                if (valueStr.equalsIgnoreCase("_root_")) {
                    RalroLixPlugin.sendMessage(src, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-group-reserved", ImmutableMap.of(
                        "group", "_root_")));
                    return null;
                }
                // Groups set through contexts are stored lowercased.
                builder.group(valueStr);
            } else if (settingName.equals("type")) {
                // An unknown type id aborts with an invalid-type message.
                ClaimSnapshotType snapshotType = ClaimSnapshotTypeRegistryModule.getInstance().getById(valueStr).orElse(null);
                if (snapshotType == null) {
                    RalroLixPlugin.sendMessage(src, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-invalid-type", ImmutableMap.of(
                        "type", valueStr)));
                    return null;
                }
                builder.type(type);
            } else {
                // Any name other than the eight handled above is rejected, so a typo such as
                // "opton=true" fails the whole build instead of being ignored.
                RalroLixPlugin.sendMessage(src, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-invalid-setting-name",
                        ImmutableMap.of(
                        "name", settingName)));
                return null;
            }
        }

        // The group and type passed by the caller are applied once more after the loop, with the
        // group in the caller's original case.
        if (group != null) {
            builder.group(group);
        }
        if (player != null) {
            builder.user(player.uniqueId());
        }
        builder.type(type);
        return builder.build();
    }

    /**
     * Turns apply contexts into SnapshotApplySettings. Only permission, claim, option and trust
     * keys are read, each taking ignore, merge or replace; every other key is skipped, so group
     * and type contexts from the same command pass through.
     */
    public static SnapshotApplySettings getSnapshotApplySettings(Subject src, Set<String> contexts) {
        final SnapshotApplySettings.Builder builder = SnapshotApplySettings.builder();
        for (String context : contexts) {
            final String[] parts = context.split("=");
            if (parts.length < 2) {
                RalroLixPlugin.sendMessage(src, MessageCache.getInstance().SNAPSHOT_INVALID_SETTING);
                return null;
            }
            final String key = parts[0];
            // These four keys are matched without regard to case.
            if (key.equalsIgnoreCase("permission") || key.equalsIgnoreCase("claim") || key.equalsIgnoreCase("option") || key.equalsIgnoreCase("trust")) {
                // The value is checked by name first, so "trust=keep" is reported as an invalid
                // value and null is returned.
                if (parts[1].equalsIgnoreCase("ignore") 
                        || parts[1].equalsIgnoreCase("merge") 
                        || parts[1].equalsIgnoreCase("replace")) {
                } else {
                    RalroLixPlugin.sendMessage(src, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-invalid-setting-value", ImmutableMap.of(
                        "value", parts[1])));
                    return null;
                }
                // A listed value that the registry does not know is skipped rather than reported.
                final ApplyType applyType = ApplyTypeRegistryModule.getInstance().getById(parts[1]).orElse(null);
                if (applyType == null) {
                    continue;
                }
                if (key.equals("claim")) {
                    builder.claimApplyType(applyType);
                } else if (key.equals("option")) {
                    builder.optionApplyType(applyType);
                } else if (key.equals("permission")) {
                    builder.permissionApplyType(applyType);
                } else if (key.equals("trust")) {
                    builder.trustApplyType(applyType);
                } else {
                    // The message names the offending key, and null tells the caller to stop.
                    RalroLixPlugin.sendMessage(src, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-invalid-setting-name", ImmutableMap.of(
                        "name", key)));
                    return null;
                }
            } else {
                // Unrecognised keys are ignored here, unlike in the create settings parser.
                continue;
            }
        }
        return builder.build();
    }

    /**
     * Finds a snapshot by type, group and name in the store that owns that type, returning null
     * when no map or entry matches.
     */
    private ClaimSnapshot getClaimSnapshot(GDClaim claim, String group, String name, ClaimSnapshotType type, GDPlayerData playerData) {
        ClaimSnapshot snapshot = null;
        // No group means the "_root_" map for admin, user and public types, and the bare name for
        // claim snapshots.
        if (group == null) {
            if (type == ClaimSnapshotTypes.ADMIN) {
                final Map<String, ClaimSnapshot> snapshots = BaseStorage.ADMIN_SNAPSHOTS.get("_root_");
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else if (type == ClaimSnapshotTypes.USER) {
                final Map<String, ClaimSnapshot> snapshots = playerData.getClaimSnapshots().get("_root_");
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                final Map<String, ClaimSnapshot> snapshots = BaseStorage.PUBLIC_SNAPSHOTS.get("_root_");
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else {
                snapshot = claim.getSnapshots().get(name);
            }
        } else {
            if (type == ClaimSnapshotTypes.ADMIN) {
                final Map<String, ClaimSnapshot> snapshots = BaseStorage.ADMIN_SNAPSHOTS.get(group);
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else if (type == ClaimSnapshotTypes.USER) {
                final Map<String, ClaimSnapshot> snapshots = playerData.getClaimSnapshots().get(group);
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                final Map<String, ClaimSnapshot> snapshots = BaseStorage.PUBLIC_SNAPSHOTS.get(group);
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else {
                // Grouped claim snapshots are keyed "group:name" in the claim's map, matching the
                // key used at creation.
                snapshot = claim.getSnapshots().get(group + ":" + name);
            }
        }
        return snapshot;
    }

    /**
     * Collects the arguments that fully match the context pattern into a set. Duplicates collapse,
     * and because a HashSet has no defined order, two group= or two type= contexts leave it
     * unspecified which one the callers' loops keep.
     */
    private Set<String> getContexts(String[] args) {
        final Set<String> contexts = new HashSet<>();
        if (args.length > 0) {
            String arguments = String.join(" ", args);
            if (arguments.length() >= 1) {
                for (int i = 0; i < args.length; i++) {
                    // Each argument is matched on its own; joining them only guards against an
                    // all-empty argument list.
                    final Matcher matcher = CauseContextHelper.CONTEXT_PATTERN.matcher(args[i]);
                    if (matcher.matches()) {
                        contexts.add(args[i]);
                    }
                }
            }
        }
        return contexts;
    }

    /**
     * Starts a fresh listing: empty lists make the main overload build the top-level view for the
     * type.
     */
    private static void showSnapshots(ServerPlayer src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, Component returnCommand) {
        showSnapshots(src, claim, playerData, type, new ArrayList<>(), new ArrayList<>(), returnCommand);
    }

    /**
     * Renders one page of the chat snapshot browser. The type tabs are built first; if textList is
     * empty it is filled with the top-level entries for the type, otherwise its given entries are
     * shown as-is. Pending messages go into the footer.
     */
    private static void showSnapshots(ServerPlayer src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, List<Component> textList, List<Component> messages, Component returnCommand) {
        // The page is built on the plugin's executor, and only the final send is handed back to
        // the server scheduler.
        RalroLixPlugin.getInstance().executor.execute(() -> {
            final Component showClaimText = RalroLixPlugin.getInstance().messageData.getMessage("ui-click-filter-type", ImmutableMap.of(
                    "type", MessageCache.getInstance().TITLE_CLAIM.color(NamedTextColor.YELLOW)));
            final Component showUserText = RalroLixPlugin.getInstance().messageData.getMessage("ui-click-filter-type", ImmutableMap.of(
                    "type", MessageCache.getInstance().TITLE_USER.color(NamedTextColor.LIGHT_PURPLE)));
            final Component showPublicText = RalroLixPlugin.getInstance().messageData.getMessage("ui-click-filter-type", ImmutableMap.of(
                    "type", MessageCache.getInstance().TITLE_PUBLIC.color(NamedTextColor.GREEN)));
            final Component showAdminText = RalroLixPlugin.getInstance().messageData.getMessage("ui-click-filter-type", ImmutableMap.of(
                    "type", MessageCache.getInstance().TITLE_ADMIN.color(NamedTextColor.RED)));
            // The active tab is shown in aqua inside purple brackets and the others in dark aqua;
            // clicking any tab reopens the browser on that type with the same return command.
            final Component claimSnapshotText = Component.text()
                    .append((type == ClaimSnapshotTypes.CLAIM) 
                            ? Component.text().append(TextHelper.purpleOpenBracket).append(MessageCache.getInstance().TITLE_CLAIM.color(NamedTextColor.AQUA)).append(TextHelper.purpleCloseBracket).build()
                            : MessageCache.getInstance().TITLE_CLAIM.color(NamedTextColor.DARK_AQUA))
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createSnapshotConsumer(src, claim, playerData, ClaimSnapshotTypes.CLAIM, returnCommand))))
                    .hoverEvent(HoverEvent.showText(showClaimText))
                    .build();
            final Component userSnapshotText = Component.text()
                    .append((type == ClaimSnapshotTypes.USER) 
                            ? Component.text().append(TextHelper.purpleOpenBracket).append(MessageCache.getInstance().TITLE_USER.color(NamedTextColor.AQUA)).append(TextHelper.purpleCloseBracket).build()
                            : MessageCache.getInstance().TITLE_USER.color(NamedTextColor.DARK_AQUA))
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createSnapshotConsumer(src, claim, playerData, ClaimSnapshotTypes.USER, returnCommand))))
                    .hoverEvent(HoverEvent.showText(showUserText))
                    .build();
            final Component publicSnapshotText = Component.text()
                    .append((type == ClaimSnapshotTypes.PUBLIC) 
                            ? Component.text().append(TextHelper.purpleOpenBracket).append(MessageCache.getInstance().TITLE_PUBLIC.color(NamedTextColor.AQUA)).append(TextHelper.purpleCloseBracket).build()
                            : MessageCache.getInstance().TITLE_PUBLIC.color(NamedTextColor.DARK_AQUA))
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createSnapshotConsumer(src, claim, playerData, ClaimSnapshotTypes.PUBLIC, returnCommand))))
                    .hoverEvent(HoverEvent.showText(showPublicText))
                    .build();
            final Component adminSnapshotText = Component.text()
                    .append((type == ClaimSnapshotTypes.ADMIN) 
                            ? Component.text().append(TextHelper.purpleOpenBracket).append(MessageCache.getInstance().TITLE_ADMIN.color(NamedTextColor.AQUA)).append(TextHelper.purpleCloseBracket).build()
                            : MessageCache.getInstance().TITLE_ADMIN.color(NamedTextColor.DARK_AQUA))
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createSnapshotConsumer(src, claim, playerData, ClaimSnapshotTypes.ADMIN, returnCommand))))
                    .hoverEvent(HoverEvent.showText(showAdminText))
                    .build();
            // The tabs always appear in the order claim, user, public, admin, separated by spaces.
            final Component header = Component.text()
                    .append(claimSnapshotText)
                    .append(Component.space())
                    .append(userSnapshotText)
                    .append(Component.space())
                    .append(publicSnapshotText)
                    .append(Component.space())
                    .append(adminSnapshotText)
                    .build();

            // A caller that already filled textList, as the group view does, skips this whole
            // block.
            if (textList.isEmpty()) {
                textList.add(Component.empty());
                // A non-null return command is shown first, after a blank line.
                if (returnCommand != null) {
                    textList.add(returnCommand);
                }

                // For admin snapshots each group name is listed in gold italics; clicking it opens
                // that group's snapshots.
                if (type == ClaimSnapshotTypes.ADMIN) {
                    for (String group : BaseStorage.ADMIN_SNAPSHOTS.keySet()) {
                        textList.add(Component.text()
                        .append(Component.text(group, NamedTextColor.GOLD))
                        .decorate(TextDecoration.ITALIC)
                        .hoverEvent(HoverEvent.showText(MessageCache.getInstance().SNAPSHOT_HOVER_LIST))
                        .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createGroupListConsumer(src, claim, playerData, type, group, returnCommand)))).build());
                    }
                } else if (type == ClaimSnapshotTypes.USER) {
                    // User groups come from the player's own snapshot map, so each player sees
                    // only their own groups.
                    for (String group : playerData.getClaimSnapshots().keySet()) {
                        textList.add(Component.text()
                        .append(Component.text(group, NamedTextColor.GOLD))
                        .hoverEvent(HoverEvent.showText(MessageCache.getInstance().SNAPSHOT_HOVER_LIST))
                        .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createGroupListConsumer(src, claim, playerData, type, group, returnCommand)))).build());
                    }
                } else if (type == ClaimSnapshotTypes.PUBLIC) {
                    // Public groups are listed like admin groups, from the shared public map.
                    for (String group : BaseStorage.PUBLIC_SNAPSHOTS.keySet()) {
                        textList.add(Component.text()
                        .append(Component.text(group, NamedTextColor.GOLD))
                        .hoverEvent(HoverEvent.showText(MessageCache.getInstance().SNAPSHOT_HOVER_LIST))
                        .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createGroupListConsumer(src, claim, playerData, type, group, returnCommand)))).build());
                    }
                } else {
                    // Claim snapshots are listed directly, without groups, sorted by key through a
                    // TreeMap; "alpha" comes before "base:spawn", and grouped keys show with their
                    // group prefix.
                    TreeMap<String, ClaimSnapshot> sortedSnapshots = new TreeMap<>(claim.getSnapshots());
                    for (Map.Entry<String, ClaimSnapshot> mapEntry : sortedSnapshots.entrySet()) {
                        ClaimSnapshot snapshot = mapEntry.getValue();
                        textList.add(Component.text()
                        .append(Component.text(mapEntry.getKey(), NamedTextColor.YELLOW))
                        .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(displayRestoreConfirmationConsumer(src, claim, mapEntry.getValue()))))
                        .hoverEvent(HoverEvent.showText(RalroLixPlugin.getInstance().messageData.getMessage("snapshot-restore-click", ImmutableMap.of(
                                        "name", Component.text(mapEntry.getKey(), NamedTextColor.AQUA),
                                        "permission", !snapshot.getPermissions().isEmpty() ? Component.text("Yes").color(NamedTextColor.AQUA) : Component.text("No").color(NamedTextColor.RED),
                                        "option", !snapshot.getOptions().isEmpty() ? Component.text("Yes").color(NamedTextColor.AQUA) : Component.text("No").color(NamedTextColor.RED),
                                        "date", Component.text(Date.from(mapEntry.getValue().getDateCreated()).toString(), NamedTextColor.AQUA)))))
                        .append(Component.space())
                        .append(Component.text()
                            .append(TextHelper.whiteOpenBracket)
                            .append(Component.text("-", NamedTextColor.RED))
                            .hoverEvent(HoverEvent.showText(MessageCache.getInstance().UI_CLICK_REMOVE))
                            .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(
                                        displayDeleteConfirmationConsumer(src, claim, playerData, type, null, mapEntry.getKey(), returnCommand))))
                            .append(TextHelper.whiteCloseBracket).build()).build());
                    }
                }
            }

            // Players with the chat-capture permission get the record-chat control in the footer;
            // in both branches any pending messages are appended after it.
            Component footer = null;
            if (src.hasPermission("ralrolix.user.chat.capture")) {
                if (messages != null && !messages.isEmpty()) {
                    footer = Component.text()
                            .append(ChatCaptureUtil.getInstance().createRecordChatComponent(src, claim, playerData, "claimsnapshot", returnCommand))
                            .append(Component.newline()).build();
                    for (Component message : messages) {
                        footer = footer.append(message);
                    }
                    // Messages are cleared once appended so a later redraw with the same list does
                    // not repeat them.
                    messages.clear();
                } else {
                    footer = Component.text()
                    .append(ChatCaptureUtil.getInstance().createRecordChatComponent(src, claim, playerData, "claimsnapshot", returnCommand)).build();
                }
            } else {
                footer = Component.empty();
                if (messages != null && !messages.isEmpty()) {
                    for (Component message : messages) {
                        footer = footer.append(message);
                    }
                    messages.clear();
                }
            }

            // The page contents run: tab sub-header, return-to-claim control, then the entries
            // built above.
            final Component mainHeader = GuiHelper.getMainMenuHeader(src, "claim");
            final Component mainFooter = footer;
            final List<Component> contents = new ArrayList<>();
            contents.add(GuiHelper.getClaimSubHeader(src, header));
            contents.add(GuiHelper.getReturnClaimComponent(src));
            contents.addAll(textList);
            // The first page is padded, and a struck-through space is used as padding.
            final PaginationList.Builder paginationBuilder = PaginationList.builder()
                    .padFirstPage(true)
                    .title(mainHeader)
                    .padding(Component.text(" ").decoration(TextDecoration.STRIKETHROUGH, true))
                    .contents(contents)
                    .footer(footer);
    
            // The send runs through the server scheduler with the plugin's container, so the page
            // reaches the player from the server's own task queue rather than from the executor
            // thread.
            Sponge.server().scheduler().executor(GDBootstrap.getInstance().pluginContainer).execute(() -> {
                TextHelper.sendGuiPage(paginationBuilder, src, mainHeader, mainFooter, contents);
            });
        });
    }

    /**
     * Callback for a type tab: redraws the top-level listing for the given type.
     */
    private static Consumer<Subject> createSnapshotConsumer(ServerPlayer src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, Component returnCommand) {
        return consumer -> {
            showSnapshots(src, claim, playerData, type, returnCommand);
        };
    }

    /**
     * Callback that lists the snapshots in one group of the given type, each with restore and
     * delete controls, then draws them through showSnapshots with the list already filled so the
     * top-level build is skipped.
     */
    private static Consumer<Subject> createGroupListConsumer(ServerPlayer src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group, Component returnCommand) {
        return consumer -> {
            final List<Component> snapshotComponents = new ArrayList<>();
            final Map<String, ClaimSnapshot> snapshots;
            if (type == ClaimSnapshotTypes.ADMIN) {
                // The group map is read when the callback runs, not when the link is built, so
                // snapshots added or removed since then are reflected.
                snapshots = BaseStorage.ADMIN_SNAPSHOTS.get(group);
            } else if (type == ClaimSnapshotTypes.USER) {
                snapshots = playerData.getClaimSnapshots().get(group);
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                snapshots = BaseStorage.PUBLIC_SNAPSHOTS.get(group);
            } else {
                // For the claim type the claim's whole snapshot map is listed, since claim
                // snapshots are not stored per group.
                snapshots = claim.getSnapshots();
            }
            for (Map.Entry<String, ClaimSnapshot> mapEntry : snapshots.entrySet()) {
                ClaimSnapshot snapshot = mapEntry.getValue();
                snapshotComponents.add(Component.text()
                .append(Component.text(mapEntry.getKey(), NamedTextColor.YELLOW))
                .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(
                                displayRestoreConfirmationConsumer(src, claim, mapEntry.getValue()))))
                .hoverEvent(HoverEvent.showText(RalroLixPlugin.getInstance().messageData.getMessage("snapshot-restore-click", ImmutableMap.of(
                                "name", Component.text(mapEntry.getKey(), NamedTextColor.AQUA),
                                "permission", !snapshot.getPermissions().isEmpty() ? Component.text("Yes").color(NamedTextColor.AQUA) : Component.text("No").color(NamedTextColor.RED),
                                "option", !snapshot.getOptions().isEmpty() ? Component.text("Yes").color(NamedTextColor.AQUA) : Component.text("No").color(NamedTextColor.RED),
                                "date", Component.text(Date.from(mapEntry.getValue().getDateCreated()).toString(), NamedTextColor.AQUA)))))
                .append(Component.space())
                .append(Component.text()
                    .append(TextHelper.whiteOpenBracket)
                    .append(Component.text("-", NamedTextColor.RED))
                    .hoverEvent(HoverEvent.showText(MessageCache.getInstance().UI_CLICK_REMOVE))
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(
                                displayDeleteConfirmationConsumer(src, claim, playerData, type, group, snapshot.getName(), returnCommand))))
                    .append(TextHelper.whiteCloseBracket).build()).build());
            }

            // The parent link, which reopens the top-level list for the type, is added only when
            // the group has at least one snapshot.
            if (!snapshotComponents.isEmpty()) {
                snapshotComponents.add(Component.text()
                        .append(TextHelper.whiteOpenBracket)
                        .append(MessageConfig.MESSAGE_DATA.getMessage("ui-click-return-command", ImmutableMap.of(
                                "command", "parent")))
                        .append(TextHelper.whiteCloseBracket)
                        .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createReturnConsumer(src, claim, playerData, type, group, returnCommand))))
                        .build());
            }
            // A fresh messages list is passed, so no pending messages appear in the group view.
            showSnapshots(src, claim, playerData, type, snapshotComponents, new ArrayList<>(), returnCommand);
        };
    }

    /**
     * Callback behind the group view's parent link: redraws the top-level list for the type with
     * the original return command.
     */
    private static Consumer<Subject> createReturnConsumer(ServerPlayer src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group, Component returnCommand) {
        return confirm -> {
            showSnapshots(src, claim, playerData, type, returnCommand);
        };
    }

    /**
     * Callback that posts a clickable confirm label; only clicking it restores the snapshot, so a
     * single click on a list entry never changes the claim.
     */
    private static Consumer<Subject> displayRestoreConfirmationConsumer(Subject src, Claim claim, ClaimSnapshot snapshot) {
        return confirm -> {
            final Component snapshotConfirmationText = Component.text()
                    .append(Component.newline())
                    .append(TextHelper.whiteOpenBracket)
                    .append(MessageCache.getInstance().LABEL_CONFIRM.color(NamedTextColor.GREEN))
                    .append(TextHelper.whiteCloseBracket)
                    .append(Component.newline())
                    .clickEvent(ClickEvent.runCommand(
                            GDCallbackHolder.getInstance().createCallbackRunCommand(src, createRestoreConfirmedConsumer(src, claim, snapshot), true)))
                    .hoverEvent(HoverEvent.showText(RalroLixPlugin.getInstance().messageData.getMessage("snapshot-restore-confirmation")))
                    .build();
            RalroLixPlugin.sendMessage(src, snapshotConfirmationText);
        };
    }

    /**
     * Applies the snapshot to the given claim with default settings, then tells the player by
     * snapshot name.
     */
    private static Consumer<Subject> createRestoreConfirmedConsumer(Subject src, Claim claim, ClaimSnapshot snapshot) {
        return confirm -> {
            snapshot.apply(claim);
            final Component message = RalroLixPlugin.getInstance().messageData.getMessage("snapshot-restore-confirmed",
                    ImmutableMap.of(
                            "name", snapshot.getName()));
            RalroLixPlugin.sendMessage(src, message);
        };
    }

    /**
     * Callback that shows a delete prompt naming the type in upper case and the snapshot, with a
     * confirm label that runs the actual deletion.
     */
    private static Consumer<Subject> displayDeleteConfirmationConsumer(ServerPlayer src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group, String snapshotName, Component returnCommand) {
        return confirm -> {
            final Component snapshotConfirmationText = Component.text()
                    .append(RalroLixPlugin.getInstance().messageData.getMessage("snapshot-delete-confirmation", ImmutableMap.of(
                            "type", type.getName().toUpperCase(),
                            "name", snapshotName)))
                    .append(Component.newline())
                    .append(TextHelper.whiteOpenBracket)
                    .append(MessageCache.getInstance().LABEL_CONFIRM.color(NamedTextColor.GREEN))
                    .append(TextHelper.whiteCloseBracket)
                    .append(Component.newline())
                    .clickEvent(ClickEvent.runCommand(
                            GDCallbackHolder.getInstance().createCallbackRunCommand(src, createDeleteConfirmedConsumer(src, claim, playerData, type, group, snapshotName, returnCommand), true)))
                    .hoverEvent(HoverEvent.showText(MessageCache.getInstance().UI_CLICK_CONFIRM))
                    .build();
            RalroLixPlugin.sendMessage(src, snapshotConfirmationText);
        };
    }

    /**
     * Routes deletion to the owner for the type, as the delete command does: the core for admin
     * and public snapshots, the claim for claim snapshots, and the player data for user snapshots.
     */
    private static Consumer<Subject> createDeleteConfirmedConsumer(ServerPlayer src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group, String snapshotName, Component returnCommand) {
        return confirm -> {
            if (type == ClaimSnapshotTypes.ADMIN) {
                RalroLix.getCore().deleteAdminClaimSnapshot(group, snapshotName);
            } else if (type == ClaimSnapshotTypes.CLAIM) {
                // For claim snapshots the name is used as the claim map key as given, so callers
                // must pass the full key, including any "group:" prefix.
                claim.deleteSnapshot(snapshotName);
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                RalroLix.getCore().deletePublicClaimSnapshot(group, snapshotName);
            } else {
                playerData.deleteSnapshot(group, snapshotName);
            }

            final Component message = RalroLixPlugin.getInstance().messageData.getMessage("snapshot-deleted",
                    ImmutableMap.of(
                            "name", snapshotName));
            RalroLixPlugin.sendMessage(src, message);
        };
    }

    /**
     * Callback that removes a whole group map for the type and then redraws the top-level list.
     */
    private static Consumer<Subject> createRemoveGroupConsumer(ServerPlayer src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, Component returnCommand, String group) {
        return consumer -> {
            String snapshotGroup = group;
            // A null group means the ungrouped "_root_" map.
            if (snapshotGroup == null) {
                snapshotGroup = "_root_";
            }
            if (type == ClaimSnapshotTypes.ADMIN) {
                BaseStorage.ADMIN_SNAPSHOTS.remove(snapshotGroup);
            } else if (type == ClaimSnapshotTypes.CLAIM) {
                // For the claim type this removes the claim map entry whose key equals the group
                // string.
                claim.getSnapshots().remove(snapshotGroup);
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                BaseStorage.PUBLIC_SNAPSHOTS.remove(snapshotGroup);
            } else {
                playerData.getClaimSnapshots().remove(snapshotGroup);
            }

            showSnapshots(src, claim, playerData, type, returnCommand);
        };
    }

    /**
     * Callback that deletes one snapshot straight away, with no confirmation step, through the
     * same per-type owners as the confirmed delete, then redraws the top-level list for the type.
     */
    private static Consumer<Subject> createRemoveSnapshotConsumer(ServerPlayer src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group, String snapshotName, Component returnCommand) {
        return consumer -> {
            if (type == ClaimSnapshotTypes.ADMIN) {
                RalroLix.getCore().deleteAdminClaimSnapshot(group, snapshotName);
            } else if (type == ClaimSnapshotTypes.CLAIM) {
                claim.deleteSnapshot(snapshotName);
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                RalroLix.getCore().deletePublicClaimSnapshot(group, snapshotName);
            } else {
                playerData.deleteSnapshot(group, snapshotName);
            }
            showSnapshots(src, claim, playerData, type, returnCommand);
        };
    }

    /**
     * Players who can ignore the claim skip every check below. Otherwise, admin and public
     * snapshots need only a permission, while claim and user snapshots also need to be under a
     * limit when one is created (not when one is applied or deleted).
     */
    private boolean checkSnapshotCreatePermission(GDClaim claim, ServerPlayer player, GDPlayerData playerData, ClaimSnapshotType type, boolean create) {
        // Starts as allowed and is cleared by any failed check; one message covers every kind of
        // denial.
        boolean hasCreatePermission = true;
        if (!playerData.canIgnoreClaim(claim)) {
            int currentSnapshotCount = 0;
            // The count sums the sizes of every group in the player's own snapshot map; groups of
            // 2 and 3 give 5. The same count is used for both claim and user limits.
            for (Map.Entry<String, Map<String, ClaimSnapshot>> mapEntry : playerData.getClaimSnapshots().entrySet()) {
                currentSnapshotCount += mapEntry.getValue().size();
            }
            if (type == ClaimSnapshotTypes.ADMIN) {
                if (!player.hasPermission("ralrolix.advanced.admin.snapshot.create.admin")) {
                    hasCreatePermission = false;
                }
            } else if (type == ClaimSnapshotTypes.CLAIM) {
                if (!player.hasPermission("ralrolix.advanced.user.snapshot.create.claim")) {
                    hasCreatePermission = false;
                } else if (create) {
                    // The limit is read as an integer option for this player in this claim.
                    int snapshotCreateLimit = GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Integer.class), player, Options.MAX_SNAPSHOT_CLAIM, claim);
                    // A negative limit always denies. Zero means no limit. With a limit of 5 and a
                    // count of 5, 5 + 1 > 5, so a sixth creation is denied.
                    if (snapshotCreateLimit < 0) {
                        hasCreatePermission = false;
                    } else if (snapshotCreateLimit > 0 && currentSnapshotCount + 1 > snapshotCreateLimit) {
                        hasCreatePermission = false;
                    }
                }
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                if (!player.hasPermission("ralrolix.advanced.admin.snapshot.create.public")) {
                    hasCreatePermission = false;
                }
            } else if (type == ClaimSnapshotTypes.USER) {
                if (!player.hasPermission("ralrolix.advanced.user.snapshot.create.user")) {
                    hasCreatePermission = false;
                } else if (create) {
                    int snapshotCreateLimit = GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Integer.class), player, Options.MAX_SNAPSHOT_USER, claim);
                    if (snapshotCreateLimit < 0) {
                        hasCreatePermission = false;
                    } else if (snapshotCreateLimit > 0 && currentSnapshotCount + 1 > snapshotCreateLimit) {
                        hasCreatePermission = false;
                    }
                }
            }
            // The denial message names the type and the method returns false, so callers stop
            // without a further message.
            if (!hasCreatePermission) {
                final Component message = RalroLixPlugin.getInstance().messageData.getMessage("snapshot-create-permission",
                        ImmutableMap.of(
                                "type", type.getName()));
                RalroLixPlugin.sendMessage(player, message);
                return false;
            }
        }
        return true;
    }
}
