// Part of the Sponge server stand-in used to run the plug-in here; not a real server.
package standin.sponge;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import java.util.Collections;

/**
 * Renders Sponge (net.kyori) components as the console shows them: plain text, and after each part
 * that has a click event " [click: value]", after each part with hover text " [hover: text]".
 */
final class Text {

    private Text() {
    }

    static String plain(final Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    static String render(final Component component) {
        final StringBuilder out = new StringBuilder();
        walk(component, out);
        return out.toString();
    }

    private static void walk(final Component component, final StringBuilder out) {
        out.append(plain(component.children(Collections.emptyList())));
        for (final Component child : component.children()) {
            walk(child, out);
        }
        final ClickEvent click = component.clickEvent();
        if (click != null) {
            out.append(" [click: ").append(click.value()).append(']');
        }
        final HoverEvent<?> hover = component.hoverEvent();
        if (hover != null && hover.action() == HoverEvent.Action.SHOW_TEXT) {
            // A hover text stays on the line: its line breaks are shown as \n.
            out.append(" [hover: ").append(plain((Component) hover.value()).replace("\n", "\\n")).append(']');
        }
    }
}
