/*
 * Renders a list of chat lines as fixed-height pages, each made of an optional centered title, the
 * page's slice of lines, an optional footer, and a centered navigation line whose arrows run
 * callback commands for the neighbouring pages. sendTo(player) picks the page: it asks
 * PaginationUtil for the list this player last saw and keeps that list's active page when the
 * title and first line match. Every send records the shown page and this list in PaginationUtil
 * before any line goes out. It also marks the player's data as receiving menu chat while the lines
 * are sent.
 */
package com.ralrolix.internal.pagination;

import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.TextComponent;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.event.HoverEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.text.action.GDCallbackHolder;
import com.ralrolix.util.KyoriUtil;
import com.ralrolix.util.PaginationUtil;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.api.entity.living.player.server.ServerPlayer;

/**
 * A chat menu split into pages: a title line, the page's lines, the footer and a line that
 * pages back and forth.
 */
public class PaginationList {

    // Lines a page takes in chat, and the characters that fit on a chat line.
    private static final int LINES_PER_PAGE = 18;
    /**
     * Used by center to size the padding on either side of centered text.
     */
    private static final int LINE_WIDTH = 53;

    private final Component title;
    private final Component padding;
    private final Component footer;
    private final List<Component> contents;
    private final boolean padFirstPage;
    /**
     * Starts at 1 and holds the page most recently sent by this instance.
     */
    private int lastPage = 1;

    private PaginationList(Builder builder) {
        this.title = builder.title;
        this.padding = builder.padding;
        this.footer = builder.footer;
        // The list is copied, so changes to the builder's list after build do not reach the pages.
        this.contents = new ArrayList<>(builder.contents);
        this.padFirstPage = builder.padFirstPage;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A redraw of the page the player looks at keeps its page; another page starts at the first.
     */
    public void sendTo(ServerPlayer player) {
        final PaginationList last = PaginationUtil.getInstance().getLastList(player.uniqueId());
        final boolean redraw = last != null && last.getIdentity().equals(this.getIdentity());
        // For example, a player on page 3 gets page 3 again from a rebuilt list with the same
        // title and first line, while a list for a different menu opens at page 1.
        sendTo(player, redraw ? PaginationUtil.getInstance().getActivePage(player.uniqueId()) : 1);
    }

    /**
     * Later pages, and the first when asked, are padded with blank lines so every page fills the
     * chat. The lines are marked as menu chat while they are sent.
     */
    public void sendTo(ServerPlayer player, int page) {
        // The footer counts only when set and not the very Component.empty() instance; the check
        // is by reference.
        final boolean hasFooter = this.footer != null && this.footer != Component.empty();
        // Content lines per page are 18 minus the title, footer and navigation lines: 15 with
        // title and footer, 17 with neither.
        final int linesPerPage = LINES_PER_PAGE - (this.title != null ? 1 : 0) - (hasFooter ? 1 : 0) - 1;
        // This is ceiling division with at least one page: 31 lines at 15 per page give (31 + 14)
        // / 15 = 3 pages, and no lines give 1.
        final int pageCount = Math.max(1, (this.contents.size() + linesPerPage - 1) / linesPerPage);
        // The requested page is clamped into range: page 0 becomes 1, and page 5 of 3 becomes 3.
        final int current = Math.max(1, Math.min(page, pageCount));
        this.lastPage = current;
        // Both are stored before the lines are sent, so the next sendTo(player) sees this list and
        // page as the last ones shown.
        PaginationUtil.getInstance().setActivePage(player.uniqueId(), current);
        PaginationUtil.getInstance().setLastList(player.uniqueId(), this);

        final List<Component> lines = new ArrayList<>();
        if (this.title != null) {
            lines.add(center(this.title));
        }
        // Page 3 of 31 lines at 15 per page takes indices 30 up to 31, which is one line.
        final List<Component> pageContents = this.contents.subList((current - 1) * linesPerPage, Math.min(this.contents.size(), current * linesPerPage));
        for (Component line : pageContents) {
            // An empty component would not be sent at all, so blank lines are a space.
            lines.add(line == Component.empty() ? Component.space() : line);
        }
        if (current > 1 || this.padFirstPage) {
            // Continuing that example, 14 blank lines follow, keeping the footer and navigation at
            // the same height on every page.
            for (int i = pageContents.size(); i < linesPerPage; i++) {
                lines.add(Component.space());
            }
        }
        if (hasFooter) {
            lines.add(this.footer);
        }
        // Navigation is always the last line, even for a single page, where it is a padding-only
        // line.
        lines.add(getNavigation(player, current, pageCount));

        final GDPlayerData playerData = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(player.world(), player.uniqueId());
        // The flag is set while the lines are sent and reset in finally, so an exception while
        // sending cannot leave it on.
        playerData.receivingGuiChat = true;
        try {
            for (Component line : lines) {
                RalroLixPlugin.sendMessage(player, line);
            }
        } finally {
            playerData.receivingGuiChat = false;
        }
    }

    public int getLastPage() {
        return this.lastPage;
    }

    // Pages with the same title and first line (the menu's header) show the same menu.
    private String getIdentity() {
        // Joins the title text and the first content line as plain text with a newline; a missing
        // title or empty contents contributes an empty part.
        return (this.title == null ? "" : plainText(this.title)) + "\n" + (this.contents.isEmpty() ? "" : plainText(this.contents.get(0)));
    }

    private Component getNavigation(ServerPlayer player, int page, int pageCount) {
        if (pageCount <= 1) {
            return center(null);
        }
        final TextComponent.Builder builder = Component.text();
        if (page > 1) {
            // The previous-page arrow is clickable from page 2 on, and its callback command sends
            // page - 1 of this same list; on page 1 it is a dark gray arrow with no click. The
            // next arrow mirrors this at the last page.
            builder.append(Component.text("\u00ab", NamedTextColor.AQUA)
                    .hoverEvent(HoverEvent.showText(MessageCache.getInstance().UI_CLICK_PREVIOUS_PAGE))
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(src -> sendTo(player, page - 1)))));
        } else {
            builder.append(Component.text("\u00ab", NamedTextColor.DARK_GRAY));
        }
        // The page counter reads, for example, " 2/3 ".
        builder.append(Component.text(" " + page + "/" + pageCount + " ", NamedTextColor.WHITE));
        if (page < pageCount) {
            builder.append(Component.text("\u00bb", NamedTextColor.AQUA)
                    .hoverEvent(HoverEvent.showText(MessageCache.getInstance().UI_CLICK_NEXT_PAGE))
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(src -> sendTo(player, page + 1)))));
        } else {
            builder.append(Component.text("\u00bb", NamedTextColor.DARK_GRAY));
        }
        return center(builder.build());
    }

    // Puts the text in the middle of a line filled with the padding; without text the line is
    // padding only.
    private Component center(Component text) {
        // At least 1, so an empty padding cannot cause a division by zero below.
        final int paddingLength = Math.max(1, plainLength(this.padding));
        final int textLength = text == null ? 0 : plainLength(text) + 2;
        // With the default one-character padding and a 6-character title, (53 - 8) / 2 / 1 = 22
        // repeats per side, giving 22 + 1 + 6 + 1 + 22 = 52 characters. Text of 48 or more
        // characters still gets one repeat per side.
        final int count = Math.max(1, (LINE_WIDTH - textLength) / 2 / paddingLength);
        final TextComponent.Builder side = Component.text();
        for (int i = 0; i < count; i++) {
            side.append(this.padding);
        }
        final Component sideComponent = side.build();
        if (text == null) {
            // Without text, both halves are joined directly: 53 / 2 = 26 repeats per side of a
            // one-character padding.
            return Component.text().append(sideComponent).append(sideComponent).build();
        }
        return Component.text()
                .append(sideComponent)
                .append(Component.space())
                .append(text)
                .append(Component.space())
                .append(sideComponent)
                .build();
    }

    private static int plainLength(Component component) {
        return plainText(component).length();
    }

    /**
     * The plain text is taken by converting to a Sponge component and serializing that without
     * formatting; lengths count characters of this text, not their rendered width.
     */
    private static String plainText(Component component) {
        return KyoriUtil.plainSerializeSpongeComponent(KyoriUtil.getSpongeComponent(component));
    }

    public static class Builder {

        private Component title;
        /**
         * The default padding is a dark gray "="; title, footer and first-page padding stay off
         * until set.
         */
        private Component padding = Component.text("=", NamedTextColor.DARK_GRAY);
        private Component footer;
        private List<Component> contents = new ArrayList<>();
        private boolean padFirstPage;

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder padding(Component padding) {
            this.padding = padding;
            return this;
        }

        public Builder footer(Component footer) {
            this.footer = footer;
            return this;
        }

        public Builder contents(List<Component> contents) {
            this.contents = contents;
            return this;
        }

        public Builder padFirstPage(boolean padFirstPage) {
            this.padFirstPage = padFirstPage;
            return this;
        }

        public PaginationList build() {
            return new PaginationList(this);
        }
    }
}
