/*
 * Exercises the event paths, each on a fresh server: pickups and cursor clicks merging into a
 * hashed stack, signing when an inventory opens, copies taken from menus whose titles mark them as
 * shops, and the SHOPKEEPER placeholder after merchant clicks and trades.
 */
package org.lordavo.blocksigningplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pickup and click merging, inventory open, protected shop menus and shopkeeper trades. */
class EventJobsTest {
    @TempDir
    File folder;

    private static String hash(String out, String slot) {
        return DupeScanTest.hash(out, slot);
    }

    @Test
    void aPickupJoinsAHashedStackWhenItFits() throws Exception {
        StandIn server = StandIn.start(folder);
        String before = hash(server.run("join Alice", "give Alice DIAMOND 20", "tick 20", "inv Alice"), "Alice slot 0");
        // The pickup is cancelled and its 10 added to the hashed 20 in slot 0 under a new hash; no
        // second slot is used.
        String out = server.run("pickup Alice DIAMOND 10", "inv Alice");

        assertTrue(out.contains("pickup was cancelled; the item was removed"), out);
        assertTrue(out.contains("Alice slot 0: DIAMOND x 30"), out);
        assertNotEquals(before, hash(out, "Alice slot 0"));
        assertFalse(out.contains("Alice slot 1"), out);
    }

    @Test
    void uniqueItemsAndStacksThatWouldOverflowKeepTheirOwnHash() throws Exception {
        StandIn server = StandIn.start(folder);
        server.run("join Alice", "give Alice DIAMOND 30", "give Alice DIAMOND_SWORD 1", "tick 20");
        // The sword is unique and 40 more diamonds would make 70, over 64, so each pickup takes a
        // new slot with its own hash.
        String out = server.run("pickup Alice DIAMOND_SWORD 1", "pickup Alice DIAMOND 40", "inv Alice");

        assertTrue(out.contains("Alice slot 0: DIAMOND x 30"), out);
        assertTrue(out.contains("Alice slot 2: DIAMOND_SWORD x 1 {") && out.contains("Alice slot 3: DIAMOND x 40 {"), out);
        assertNotNull(hash(out, "Alice slot 2"), out);
        assertNotNull(hash(out, "Alice slot 3"), out);
    }

    @Test
    void aClickWithASameTypeCursorMergesUnderAFreshHash() throws Exception {
        StandIn server = StandIn.start(folder);
        String before = hash(server.run("join Alice", "give Alice DIAMOND 20", "tick 20", "inv Alice"), "Alice slot 0");
        // Clicking slot 0 with 4 diamonds on the cursor empties the cursor into it: 24 under a new
        // hash.
        String out = server.run("click Alice 0 DIAMOND 4", "inv Alice");

        assertTrue(out.contains("Alice clicked slot 0; cursor: empty"), out);
        assertTrue(out.contains("Alice slot 0: DIAMOND x 24"), out);
        assertNotEquals(before, hash(out, "Alice slot 0"));

        // A 50-diamond cursor would make 74, so it stays on the cursor; -999, Bukkit's slot for a
        // click outside the window, is cancelled, and slot 0 keeps 24.
        out = server.run("click Alice 0 DIAMOND 50", "click Alice -999", "inv Alice");
        assertTrue(out.contains("cursor: DIAMOND x 50"), out);
        assertTrue(out.contains("Alice clicked slot -999 (cancelled)"), out);
        assertTrue(out.contains("Alice slot 0: DIAMOND x 24"), out);
    }

    @Test
    void openingAnInventorySignsTheInventoryAndEnderChest() throws Exception {
        StandIn server = StandIn.start(folder);
        // Opening a chest signs both the inventory and the ender chest with no tick run.
        String out = server.run("join Alice", "give Alice STONE 3", "give Alice DIRT 4 ender", "open Alice Chest", "inv Alice");
        assertNotNull(hash(out, "Alice slot 0"), out);
        assertNotNull(hash(out, "Alice ender 0"), out);
    }

    @Test
    void aCopyOfAnItemTakenInAShopMenuIsRemovedLoggedAndBanned() throws Exception {
        StandIn server = StandIn.start(folder, "auto-ban-enabled: true");
        // Slot 2 holds a copy that was hashed already.
        server.run("join Alice", "give Alice DIAMOND 5 2", "tick 20", "open Alice Shop Menu", "give Alice DIAMOND 5 3",
                "give Alice DIAMOND 5 ender", "give Alice DIAMOND 6 4");
        // Just after the click the 5 diamonds in slot 3 are still there; removal waits for the
        // next tick.
        String out = server.run("click Alice 10 DIAMOND 5", "inv Alice");
        assertTrue(out.contains("Alice slot 3: DIAMOND x 5"), out);

        out = server.run("tick 1", "inv Alice");
        assertTrue(out.contains("[title to Alice] §4 NO DUPING PROTECTED ITEMS!"), out);
        assertTrue(out.contains("[to Alice] Protected menu item removed from inventory."), out);
        assertTrue(out.contains("[broadcast] §c[AntiDupe] Alice attempted to dupe a protected shop item: DIAMOND"), out);
        // Every 5-diamond stack is gone, hashed or not and in the ender chest too, while the
        // 6-diamond stack in slot 4 stays.
        assertFalse(out.contains("slot 2") || out.contains("slot 3") || out.contains("ender 0"), out);
        assertTrue(out.contains("Alice slot 4: DIAMOND x 6"), out);
        // The auto-ban kick comes one tick after the removal; the log entry has no hash and is
        // read after stop.
        out = server.run("tick 1", "stop");
        assertTrue(out.contains("[kick Alice]"), out);
        assertTrue(server.read("dupe_log.yml").contains("hash: null (Protected)"), server.read("dupe_log.yml"));
    }

    @Test
    void onlyShopTitlesAreProtected() throws Exception {
        StandIn server = StandIn.start(folder);
        for (String title : new String[]{"Economy Shops 2", "Shop: Tools"}) {
            String out = server.run("open Alice " + title, "give Alice DIAMOND 5 3", "click Alice 10 DIAMOND 5", "tick 1");
            assertTrue(out.contains("Protected menu item removed"), title + out);
        }
        // Together with the loop above: a suffix is allowed after "Economy Shops" and "Shop:" but
        // not after "Shop Menu", and "Shop:" must open the title.
        for (String title : new String[]{"Shop Menu 2", "My Shop: Tools"}) {
            String out = server.run("open Alice " + title, "give Alice DIAMOND 5 3", "click Alice 10 DIAMOND 5", "tick 1");
            assertFalse(out.contains("Protected menu item removed"), title + out);
        }
    }

    @Test
    void shopkeeperPlaceholdersGetAFreshHashAfterAMerchantClickOrTrade() throws Exception {
        StandIn server = StandIn.start(folder);
        // Slot 1's hash is kept to show that no other item is touched.
        String other = hash(server.run("join Alice", "op Alice", "give Alice DIRT 2 1", "tick 20", "inv Alice"), "Alice slot 1");
        server.run("give Alice STONE 2 0", "as Alice antidupe modifyhash SHOPKEEPER");

        // After a click in a merchant window the placeholder survives two ticks and is replaced on
        // the third.
        String out = server.run("open Alice MERCHANT", "click Alice 20", "tick 2", "inv Alice");
        assertEquals("SHOPKEEPER", hash(out, "Alice slot 0"), out);
        out = server.run("tick 1", "inv Alice");
        assertNotEquals("SHOPKEEPER", hash(out, "Alice slot 0"), out);
        assertEquals(other, hash(out, "Alice slot 1"), out);

        // A trade gets it replaced within three ticks as well.
        out = server.run("as Alice antidupe modifyhash SHOPKEEPER", "trade Alice", "tick 3", "inv Alice");
        assertNotEquals("SHOPKEEPER", hash(out, "Alice slot 0"), out);

        // The same click in a chest window leaves the placeholder as it is.
        out = server.run("open Alice Chest", "as Alice antidupe modifyhash SHOPKEEPER", "click Alice 20", "tick 3", "inv Alice");
        assertEquals("SHOPKEEPER", hash(out, "Alice slot 0"), out);
    }
}
