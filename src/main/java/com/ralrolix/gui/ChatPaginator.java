/*
 * wordWrap makes one pass that collects characters into words and words into lines, and uses
 * indexAfterVisible to split words wider than a line. A second pass then prepends, to each line,
 * the codes that getLastColors finds at the end of the line before it. Both helpers and the main
 * loop treat a section sign together with its following character as one zero-width unit.
 */
package com.ralrolix.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Word wrapping for item lore. Lines are measured without their section-sign codes, and each
 * line starts with the colour and formats the previous one ended in.
 */
public class ChatPaginator {

    private static final char SECTION = '\u00a7';

    public static String[] wordWrap(String rawString, int lineLength) {
        if (rawString == null) {
            // Null input gives one empty line, not an empty array.
            return new String[] {""};
        }
        final List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int lineVisible = 0;
        StringBuilder word = new StringBuilder();
        int wordVisible = 0;
        // The loop runs one index past the end and treats that position as '\n', so the last word
        // and line are flushed by the same code as a real newline.
        for (int i = 0; i <= rawString.length(); i++) {
            final char c = i < rawString.length() ? rawString.charAt(i) : '\n';
            // A section sign with a following character is stored in the word without adding
            // width; a lone section sign as the last character falls through and counts as one
            // visible character.
            if (c == SECTION && i + 1 < rawString.length()) {
                word.append(c).append(rawString.charAt(++i));
                continue;
            }
            if (c != ' ' && c != '\n') {
                word.append(c);
                wordVisible++;
                continue;
            }
            // A word that does not fit starts a new line; a word longer than a line is cut.
            if (lineVisible > 0 && lineVisible + 1 + wordVisible > lineLength) {
                lines.add(line.toString());
                line = new StringBuilder();
                lineVisible = 0;
            }
            // Example with lineLength 5: the word "abcdefghijkl" (width 12) emits "abcde" and then
            // "fghij", and "kl" (width 2) is left to join the current line.
            while (wordVisible > lineLength) {
                final int cut = indexAfterVisible(word, lineLength);
                lines.add(word.substring(0, cut));
                word.delete(0, cut);
                wordVisible -= lineLength;
            }
            if (lineVisible > 0) {
                line.append(' ');
                lineVisible++;
            }
            line.append(word);
            lineVisible += wordVisible;
            word = new StringBuilder();
            wordVisible = 0;
            // A newline always ends the line, even an empty one, so "a\n\nb" gives three lines:
            // "a", "", "b".
            if (c == '\n') {
                lines.add(line.toString());
                line = new StringBuilder();
                lineVisible = 0;
            }
        }
        // This runs after wrapping, in order, so line i-1 already carries any codes prepended to
        // it, and a colour is passed on through lines that contain no codes. The startsWith check
        // stops codes from being doubled when a line already begins with them.
        for (int i = 1; i < lines.size(); i++) {
            final String colors = getLastColors(lines.get(i - 1));
            if (!colors.isEmpty() && !lines.get(i).startsWith(colors)) {
                lines.set(i, colors + lines.get(i));
            }
        }
        return lines.toArray(new String[0]);
    }

    /**
     * Returns the index just past the given number of visible characters, stepping over code
     * pairs: for "§aabc" with visible 2 it returns 4, so the cut keeps "§aab".
     */
    private static int indexAfterVisible(CharSequence text, int visible) {
        int index = 0;
        while (visible > 0 && index < text.length()) {
            if (text.charAt(index) == SECTION && index + 1 < text.length()) {
                index += 2;
                continue;
            }
            index++;
            visible--;
        }
        return index;
    }

    // The colour (plain or "§x" hex) and the formats in effect at the end of the text.
    private static String getLastColors(String text) {
        String color = "";
        final StringBuilder formats = new StringBuilder();
        for (int i = 0; i + 1 < text.length(); i++) {
            if (text.charAt(i) != SECTION) {
                continue;
            }
            final char code = Character.toLowerCase(text.charAt(i + 1));
            // A hex colour "§x" followed by six "§"+digit pairs spans 14 characters, so the whole
            // run is kept as the colour and i skips the remaining 13. Any new colour clears the
            // formats collected so far.
            if (code == 'x' && i + 14 <= text.length()) {
                color = text.substring(i, i + 14);
                formats.setLength(0);
                i += 13;
            } else if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
                color = text.substring(i, i + 2);
                formats.setLength(0);
                i++;
            } else if (code == 'r') {
                color = "";
                formats.setLength(0);
                i++;
            } else if (code >= 'k' && code <= 'o') {
                formats.append(text, i, i + 2);
                i++;
            }
        }
        // For example, "§ahi §lyo" gives "§a§l", and "§lhi §ayo" gives only "§a".
        return color + formats;
    }
}
