package com.ralrolix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import standin.sponge.SpongeHost;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {

    @TempDir
    Path configDir;

    private SpongeHost host;

    @AfterEach
    void stop() {
        if (this.host != null) {
            this.host.stop();
        }
    }

    @Test
    void startsAndClaimsTheChunkThePlayerStandsIn() {
        this.host = SpongeHost.start(this.configDir);
        this.host.exec("join Alice op");
        this.host.exec("tp 20 64 -5");
        final List<String> reply = this.host.exec("/gd claim create chunk");
        assertTrue(reply.contains("[Alice] Claim created from 16, 0, -16 to 31, 255, -1."), reply.toString());
    }
}
