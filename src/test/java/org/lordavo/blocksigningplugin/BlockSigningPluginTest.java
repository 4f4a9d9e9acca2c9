/*
 * Checks start-up in a temp folder: a first start creates the data files and signs a carried
 * stack, and a current config.yml keeps its edits over a restart, while one with an old
 * config-version is replaced.
 */
package org.lordavo.blocksigningplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockSigningPluginTest {
    @TempDir
    File folder;

    @Test
    void enablingCreatesTheDataFolderAndSignsItems() throws Exception {
        StandIn server = StandIn.start(folder);
        // Forty ticks cover two runs of the unhashed check; the files are checked after stop.
        String out = server.run("join Alice", "give Alice DIAMOND 10", "tick 40", "inv Alice", "stop");

        assertTrue(out.matches("(?s).*Alice slot 0: DIAMOND x 10 \\{blocksigningplugin:hash=[0-9a-f]{32}}.*"), out);
        for (String name : new String[]{"config.yml", "bans.yml", "dupe_log.yml", "lang"}) {
            assertTrue(server.data(name).exists(), name);
        }
    }

    @Test
    void anOutdatedConfigIsReplacedWhileACurrentOneKeepsItsEdits() throws Exception {
        StandIn.start(folder, "scan-interval-seconds: 7").run("stop");
        StandIn server = StandIn.start(folder);
        server.run("stop");
        assertTrue(server.read("config.yml").contains("scan-interval-seconds: 7"));

        // Version 1.0 is old, so the next start swaps in the bundled 2.0 file and the edit is
        // lost.
        Files.writeString(server.data("config.yml").toPath(), "config-version: \"1.0\"\nscan-interval-seconds: 7\n");
        StandIn.start(folder).run("stop");
        String config = server.read("config.yml");
        assertTrue(config.contains("config-version: '2.0'"), config);
        assertFalse(config.contains("scan-interval-seconds: 7"), config);
    }
}
