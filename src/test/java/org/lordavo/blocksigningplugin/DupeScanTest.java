/*
 * Runs each detection path end to end on a fresh server: signing, the per-player scan under its
 * blacklist, onlyscan, stack-size, exclusion, whitelist and broadcast settings, the cross scan
 * over two players, the batched dupe log and auto-ban. Tick lines are sized to the intervals
 * below.
 */
package org.lordavo.blocksigningplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signing, the per-player and cross-inventory scans, the dupe log and auto-ban, run on the
 * stand-in server. The unhashed check runs every 20 ticks, the scan and the log flush every 100,
 * the cross scan every 600.
 */
class DupeScanTest {
    /** Alice's offline-mode UUID. */
    private static final String ALICE = "10920508-d5d8-3eed-93d2-92f193afe7d7";

    @TempDir
    File folder;

    /** The hash the inv line shows for a slot, or null. */
    static String hash(String out, String slot) {
        // The quoted label matches literally and the pattern skips material and amount, so "Alice
        // slot 0: DIAMOND x 5 {blocksigningplugin:hash=ab12}" gives ab12; find takes the first
        // match, and a slot without the tag gives null.
        Matcher m = Pattern.compile(Pattern.quote(slot) + ": \\S+ x \\d+ \\{blocksigningplugin:hash=(\\w+)}").matcher(out);
        return m.find() ? m.group(1) : null;
    }

    @Test
    void itemsAreSignedOnJoinAndByTheUnhashedCheck() throws Exception {
        StandIn server = StandIn.start(folder);
        // The diamond is given before the join and is signed by the join itself, with no tick run.
        String out = server.run("give Alice DIAMOND 5", "join Alice", "inv Alice");
        assertTrue(hash(out, "Alice slot 0").matches("[0-9a-f]{32}"), out);

        // Items given after the join wait for the 20-tick check, which signs the ender chest too.
        out = server.run("give Alice STONE 3", "give Alice STONE 4 ender", "inv Alice");
        assertEquals(null, hash(out, "Alice slot 1"), out);
        out = server.run("tick 20", "inv Alice");
        assertTrue(hash(out, "Alice slot 1") != null && hash(out, "Alice ender 0") != null, out);
    }

    @Test
    void blacklistedItemsAreNeverSignedAndOnlyscanLimitsTheCheck() throws Exception {
        // STONE is blacklisted; with onlyscan on, the DIRT also stays unsigned while the DIAMOND
        // is signed.
        StandIn server = StandIn.start(folder, "blacklisted-items: [STONE]", "onlyscan-enabled: true");
        String out = server.run("give Alice STONE 3", "join Alice", "give Alice DIRT 2", "give Alice DIAMOND 1", "tick 20", "inv Alice");
        assertEquals(null, hash(out, "Alice slot 0"), out);
        assertEquals(null, hash(out, "Alice slot 1"), out);
        assertTrue(hash(out, "Alice slot 2") != null, out);
    }

    @Test
    void aStackPastItsLimitIsRemovedToldAndBroadcast() throws Exception {
        StandIn server = StandIn.start(folder);
        String hash = hash(server.run("join Alice", "give Alice DIAMOND 40", "tick 20", "inv Alice"), "Alice slot 0");
        // dupe copies slot 0 with its hash, making 80 diamonds under one hash against a limit of
        // 64; 20 plus 80 ticks reaches the scan at tick 100.
        String out = server.run("dupe Alice 0", "tick 80", "inv Alice");

        assertTrue(out.contains("[title to Alice] §4 NO DUPING!"), out);
        assertTrue(out.contains("[to Alice] Duplicate item removed: " + hash), out);
        assertTrue(out.contains("[broadcast] §c[AntiDupe] Alice caught duping DIAMOND (Amount: 40, Hash: " + hash), out);
        // The copy goes; the equal stack the scan kept stays.
        assertEquals(1, out.split(": DIAMOND x 40 \\{blocksigningplugin:hash=" + hash, -1).length - 1, out);
        assertFalse(out.contains("[kick"), out);
    }

    @Test
    void vanillaStackSizesAreTheLimit() throws Exception {
        StandIn server = StandIn.start(folder);
        // Each stack sits exactly at its vanilla limit, 64, or 16 for written books, which is no
        // dupe.
        server.run("join Alice", "give Alice CARVED_PUMPKIN 64", "give Alice PLAYER_HEAD 64", "give Alice COMPASS 64",
                "give Alice WRITTEN_BOOK 16", "tick 20");
        String out = server.run("tick 80", "inv Alice");
        assertFalse(out.contains("Duplicate item removed"), out);
        assertTrue(out.contains("slot 0: CARVED_PUMPKIN x 64") && out.contains("slot 1: PLAYER_HEAD x 64")
                && out.contains("slot 2: COMPASS x 64") && out.contains("slot 3: WRITTEN_BOOK x 16"), out);

        // Copying the books makes 32 under one hash, past 16, caught by the scan at tick 200.
        out = server.run("dupe Alice 3", "tick 100");
        assertTrue(out.contains("caught duping WRITTEN_BOOK"), out);
    }

    @Test
    void theScanFollowsStackSizesWhitelistExclusionsAndPublicMessages() throws Exception {
        StandIn server = StandIn.start(folder, "custom-stack-sizes: {DIAMOND: 16}", "excluded-from-dupe-scans: [DIRT]",
                "public-dupe-messages: false");
        server.run("join Alice", "give Alice DIAMOND 10", "give Alice STONE 10", "give Alice DIRT 40", "tick 20");
        // At tick 100 the diamonds total 20 against the custom 16 and are cut back, the stone
        // totals 20 against 64 and stays, and the dirt totals 80 but is excluded; no broadcast is
        // sent as public messages are off.
        String out = server.run("dupe Alice 0", "dupe Alice 1", "dupe Alice 2", "tick 80", "inv Alice");
        assertTrue(out.contains("[to Alice] Duplicate item removed"), out);
        assertEquals(1, out.split(": DIAMOND x 10", -1).length - 1, out);
        assertTrue(out.contains("Alice slot 1: STONE x 10"), out);
        assertTrue(out.contains("DIRT x 40"), out);
        assertFalse(out.contains("[broadcast]"), out);

        server.run("stop");
        // Alice's UUID on the whitelist keeps her copied stacks, 80 diamonds, through the scan at
        // tick 100.
        server = StandIn.start(folder, "whitelist: ['" + ALICE + "']");
        out = server.run("join Alice", "give Alice DIAMOND 40", "dupe Alice 0", "tick 100", "inv Alice");
        assertFalse(out.contains("Duplicate item removed"), out);
        assertTrue(out.contains("Alice slot 1: DIAMOND x 40"), out);
    }

    @Test
    void aHashHeldByTwoPlayersIsRemovedFromBothAndLogged() throws Exception {
        StandIn server = StandIn.start(folder);
        String hash = hash(server.run("join Alice", "join Bob", "give Alice DIAMOND 3", "tick 20", "inv Alice"), "Alice slot 0");
        // The copy goes into Bob's inventory; 20 plus 580 ticks reaches the cross scan at tick
        // 600, which clears the hash from both players.
        String out = server.run("dupe Alice 0 Bob", "tick 580", "inv Alice", "inv Bob");

        for (String name : new String[]{"Alice", "Bob"}) {
            assertTrue(out.contains("[to " + name + "] Cross-inventory duplicate removed: " + hash), out);
            assertTrue(out.contains("[broadcast] §c[AntiDupe] " + name + " caught duping DIAMOND"), out);
            assertTrue(out.contains(name + " holds nothing"), out);
        }
        // The log is read one tick past the tick-600 flush, as the tick 81 steps do for tick 100.
        server.run("tick 1");
        assertTrue(server.read("dupe_log.yml").contains("hash: " + hash), server.read("dupe_log.yml"));
    }

    @Test
    void detectionsReachTheDupeLogAtTheFlushAndAtStop() throws Exception {
        // Seven seconds make the cross scan run at tick 140.
        StandIn server = StandIn.start(folder, "cross-inventory-scan-interval-seconds: 7");
        String out = server.run("join Alice", "give Alice DIAMOND 40", "give Alice DIRT 40", "tick 20", "inv Alice");
        String hash = hash(out, "Alice slot 0");
        // Both copies, diamonds and dirt at 80 each, go past 64; 20 plus 81 ticks passes the scan
        // and flush at tick 100.
        server.run("dupe Alice 0", "dupe Alice 1", "tick 81");
        String log = server.read("dupe_log.yml");
        assertTrue(log.contains("detections:") && log.contains("player: Alice") && log.contains("item: DIAMOND")
                && log.contains("amount: 40") && log.contains("hash: " + hash), log);
        // Two detections in the same minute are both kept.
        assertTrue(log.contains("hash: " + hash(out, "Alice slot 1")), log);

        // The cross scan at tick 140 falls between two flushes, so only the stop writes it.
        hash = hash(server.run("join Bob", "give Alice DIRT 2", "tick 19", "inv Alice"), "Alice slot 0");
        // The 19 ticks brought the clock to 120, when the unhashed check signs the new dirt in the
        // freed slot 0; 20 more reach tick 140.
        server.run("dupe Alice 0 Bob", "tick 20");
        assertFalse(server.read("dupe_log.yml").contains(hash));
        // onDisable flushes the pending batch, so the detection reaches the file here.
        server.run("stop");
        assertTrue(server.read("dupe_log.yml").contains("hash: " + hash), server.read("dupe_log.yml"));
    }

    @Test
    void autoBanWritesBansKicksAndRefusesTheNextJoinOnlyWhenEnabled() throws Exception {
        StandIn server = StandIn.start(folder);
        // Under the bundled config the copy is still removed at tick 100, but nobody is kicked or
        // refused and bans.yml stays empty.
        String out = server.run("join Alice", "give Alice DIAMOND 40", "tick 20", "dupe Alice 0", "tick 81", "join Alice");
        assertTrue(out.contains("Duplicate item removed"), out);
        assertFalse(out.contains("[kick") || out.contains("[join refused]"), out);
        assertEquals("", server.read("bans.yml"));
        server.run("stop");

        // With auto-ban on, the same steps kick Alice, refuse her next join, and store her under
        // her UUID with name, reason and timestamp.
        server = StandIn.start(folder, "auto-ban-enabled: true");
        out = server.run("join Alice", "give Alice DIAMOND 40", "tick 20", "dupe Alice 0", "tick 81", "join Alice");
        assertTrue(out.contains("[kick Alice] §cYou have been banned for: Item duplication detected"), out);
        assertTrue(out.contains("[join refused] Alice is banned"), out);
        String bans = server.read("bans.yml");
        assertTrue(bans.contains(ALICE + ":") && bans.contains("name: Alice") && bans.contains("reason: ")
                && bans.contains("timestamp: "), bans);
    }
}
