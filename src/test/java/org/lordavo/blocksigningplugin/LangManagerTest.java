/*
 * Checks language files: bundled ones are copied to lang and the configured one is read with &
 * codes turned into § and placeholders filled; an admin's edit survives a restart; an unknown
 * language gets a starter file of the defaults.
 */
package org.lordavo.blocksigningplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LangManagerTest {
    @TempDir
    File folder;

    /** A LangManager as the plug-in makes one at enable, on the running plug-in. */
    private static LangManager lang(StandIn server) {
        // As in onEnable, reload runs once before any tr.
        JavaPlugin plugin = server.plugin();
        LangManager lang = new LangManager(plugin, new ConfigManager(plugin));
        lang.reload();
        return lang;
    }

    @Test
    void bundledFilesAreCopiedAndTheConfiguredLanguageIsLoaded() throws Exception {
        StandIn server = StandIn.start(folder, "language: de_DE");
        assertFalse(server.run("stop").contains("Missing bundled language resource"));
        // Thirteen bundled files land in lang; the count must change with each language added.
        assertEquals(13, server.data("lang").list().length);

        LangManager lang = lang(server);
        // The German text shows de_DE was loaded, and {hash} is filled from the map.
        assertEquals("Doppelter Gegenstand entfernt: abc", lang.tr("msg.duplicate_removed", Map.of("hash", "abc")));
        assertEquals("§c[Anti-Dupe]§r ", lang.tr("prefix"));
    }

    @Test
    void anAdminsEditSurvivesARestart() throws Exception {
        StandIn server = StandIn.start(folder);
        server.run("stop");
        File english = server.data("lang/en_US.yml");
        // The copy is cut to one key; the restart must not overwrite it, and the edit is read back
        // translated.
        Files.writeString(english.toPath(), "msg:\n  duplicate_removed: \"&eGone: {hash}\"\n");
        server = StandIn.start(folder);
        server.run("stop");
        assertTrue(server.read("lang/en_US.yml").contains("&eGone"));
        assertEquals("§eGone: {hash}", lang(server).tr("msg.duplicate_removed"));
    }

    @Test
    void anUnknownLanguageGetsAStarterFileOfTheDefaults() throws Exception {
        StandIn server = StandIn.start(folder, "language: xx_XX");
        server.run("stop");
        String starter = server.read("lang/xx_XX.yml");
        assertTrue(starter.contains("prefix: '&c[Anti-Dupe]&r '"), starter);
        assertTrue(starter.contains("duplicate_removed: 'Duplicate item removed: {hash}'"), starter);
        // The starter file holds the & form, not the translated §.
        assertFalse(starter.contains("§"), starter);
    }
}
