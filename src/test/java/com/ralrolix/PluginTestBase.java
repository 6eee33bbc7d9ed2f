package com.ralrolix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import standin.sponge.SpongeHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the server stand-in with the plug-in for each test and drives it with console lines.
 */
public abstract class PluginTestBase {

    @TempDir
    protected Path configDir;

    protected SpongeHost host;

    @BeforeEach
    void startHost() {
        this.host = SpongeHost.start(this.configDir);
    }

    @AfterEach
    void stopHost() {
        this.host.stop();
    }

    /** Runs console lines in order and returns everything they printed. */
    protected List<String> exec(String... lines) {
        final List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(this.host.exec(line));
        }
        return out;
    }

    /** Restarts the stand-in on the same config folder. */
    protected void restart() {
        this.host.stop();
        this.host = SpongeHost.start(this.configDir);
    }

    protected static String joined(List<String> lines) {
        return String.join("\n", lines);
    }

    protected static void assertHas(List<String> lines, String text) {
        assertTrue(joined(lines).contains(text), () -> "expected '" + text + "' in:\n" + joined(lines));
    }

    /** The command a click on the first part containing {@code label} runs. */
    protected static String clickOf(List<String> lines, String label) {
        final String all = joined(lines);
        final int at = all.indexOf(label);
        assertTrue(at >= 0, () -> "no '" + label + "' in:\n" + all);
        final int start = all.indexOf("[click: ", at) + "[click: ".length();
        return all.substring(start, all.indexOf(']', start));
    }
}
