/*
 * Drives /antidupe by console lines and checks the replies: viewhash and modifyhash on the held
 * item, refusals for no permission, bad usage and the console, and addcustom kept in config.yml
 * over a restart on the same folder.
 */
package org.lordavo.blocksigningplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /antidupe as a player types it on the stand-in server. */
class AntiDupeCommandTest {
    /**
     * The exact reply counted by the refusal test, so a change to the usage text must be matched
     * here.
     */
    private static final String USAGE = "[to Alice] §cUsage: /antidupe [addcustom|modifyhash [custom-hash]|viewhash]";

    @TempDir
    File folder;

    @Test
    void viewhashAndModifyhashShowAndSetTheHeldItemsHash() throws Exception {
        StandIn server = StandIn.start(folder);
        // The first viewhash runs with an empty hand; the second finds the diamond given into slot
        // 0 not yet signed.
        String out = server.run("join Alice", "op Alice", "as Alice antidupe viewhash", "give Alice DIAMOND 5 0",
                "as Alice antidupe viewhash");
        assertTrue(out.contains("[to Alice] §cYou must be holding an item to view its hash!"), out);
        assertTrue(out.contains("[to Alice] §cThis item has no hash assigned!"), out);

        // Twenty ticks let the unhashed check sign the diamond, whose hash is then read from the
        // inv listing.
        String hash = DupeScanTest.hash(server.run("tick 20", "inv Alice"), "Alice slot 0");
        out = server.run("as Alice antidupe viewhash", "as Alice antidupe modifyhash abc123", "as Alice antidupe viewhash");
        assertTrue(out.contains("[to Alice] §aHash of DIAMOND: " + hash), out);
        assertTrue(out.contains("[to Alice] §aHash of DIAMOND: abc123"), out);

        out = server.run("as Alice antidupe modifyhash", "inv Alice");
        assertTrue(DupeScanTest.hash(out, "Alice slot 0").matches("[0-9a-f]{32}"), out);
    }

    @Test
    void permissionUsageAndConsoleAreRefused() throws Exception {
        StandIn server = StandIn.start(folder);
        String out = server.run("join Alice", "give Alice DIAMOND 5 0", "as Alice antidupe viewhash");
        assertTrue(out.contains("[to Alice] §cYou don't have permission to use this command!"), out);

        out = server.run("op Alice", "as Alice antidupe", "as Alice antidupe foo");
        // Both the bare command and an unknown subcommand must print the usage, so it occurs
        // twice: splitting with limit -1 gives three parts.
        assertEquals(2, out.split(Pattern.quote(USAGE), -1).length - 1, out);

        out = server.run("antidupe viewhash");
        assertTrue(out.contains("§cThis command can only be used by players!"), out);
    }

    @Test
    void addcustomIsSavedAndKeptAcrossARestart() throws Exception {
        StandIn server = StandIn.start(folder);
        String out = server.run("join Alice", "op Alice", "give Alice DIAMOND 5 0", "as Alice antidupe addcustom",
                "as Alice antidupe addcustom", "stop");
        assertTrue(out.contains("[to Alice] §aSuccessfully added DIAMOND to custom items list!"), out);
        assertTrue(out.contains("[to Alice] §cThis item is already in the custom items list!"), out);
        assertTrue(server.read("config.yml").contains("custom-items:\n- DIAMOND"), server.read("config.yml"));

        // The new server on the same folder reads the saved list, so a 10-diamond pickup no longer
        // joins the hashed 20 in slot 0 but takes slot 1.
        server = StandIn.start(folder);
        out = server.run("join Alice", "give Alice DIAMOND 20", "tick 20", "pickup Alice DIAMOND 10", "inv Alice");
        assertTrue(out.contains("Alice slot 0: DIAMOND x 20") && out.contains("Alice slot 1: DIAMOND x 10"), out);
    }
}
