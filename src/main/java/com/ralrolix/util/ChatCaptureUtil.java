package com.ralrolix.util;

import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.command.CommandHelper;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.event.HoverEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.text.TextHelper;
import com.ralrolix.text.action.GDCallbackHolder;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;

public class ChatCaptureUtil {

    private static final ChatCaptureUtil instance = new ChatCaptureUtil();

    public static ChatCaptureUtil getInstance() {
        return instance;
    }

    /**
     * The [Record chat] label of a chat page footer, green while the player records chat. A click
     * switches recording and runs the page's command again, which redraws the page; the claim and
     * return link of the page are not needed for that, since the command builds them again.
     */
    public Component createRecordChatComponent(ServerPlayer player, GDClaim claim, GDPlayerData playerData, String command, Component returnCommand) {
        return Component.text()
                .append(TextHelper.whiteOpenBracket)
                .append(RalroLixPlugin.getInstance().messageData.getMessage("label-record-chat")
                        .color(playerData.isRecordingChat() ? NamedTextColor.GREEN : NamedTextColor.GRAY))
                .append(TextHelper.whiteCloseBracket)
                .hoverEvent(HoverEvent.showText(RalroLixPlugin.getInstance().messageData.getMessage("ui-click-record-chat")))
                .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(src -> {
                    playerData.recordChat = !playerData.recordChat;
                    CommandHelper.executeCommand(player, command, "");
                })))
                .build();
    }
}
