/*
 * Holds chat pieces the menus reuse: coloured brackets, a separator, and a helper that fills a
 * pagination builder and sends the built page to a player.
 */
package com.ralrolix.text;

import com.ralrolix.internal.pagination.PaginationList;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;

import java.util.List;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;

public class TextHelper {

    public static final Component whiteOpenBracket = Component.text("[", NamedTextColor.WHITE);
    public static final Component whiteCloseBracket = Component.text("]", NamedTextColor.WHITE);
    public static final Component purpleOpenBracket = Component.text("[", NamedTextColor.LIGHT_PURPLE);
    public static final Component purpleCloseBracket = Component.text("]", NamedTextColor.LIGHT_PURPLE);
    /**
     * Spaces on both sides let it sit between a label and its value, as in "Claim : name".
     */
    public static final Component SEPARATOR = Component.text(" : ", NamedTextColor.WHITE);

    /**
     * Sends a chat menu page with this title, footer and lines.
     */
    public static void sendGuiPage(PaginationList.Builder builder, ServerPlayer player, Component title, Component footer, List<Component> contents) {
        // The caller's builder is filled in place, then built and sent in one chain.
        builder.title(title).footer(footer).contents(contents).build().sendTo(player);
    }
}
