/*
 * Scans online players' inventories and ender chests, both to stamp untagged items with a tracking
 * string through ItemHashManager and to find tags that occur more often than allowed.
 * checkForUnhashedItems walks each inventory and descends into bundles and block-state containers.
 * scanForDuplicates adds up amounts per tag within one player, then removes, logs and may ban for
 * each stack past the limit. scanForCrossInventoryDuplicates maps each tag to the players holding
 * it and strips every copy from all of them when more than one player holds it. Whitelist,
 * blacklist, only-scan and exclusion filters are read from ConfigManager on every check.
 */
package org.lordavo.blocksigningplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.block.Barrel;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Monitors player inventories for dupes and unhashed items.
 */
public class InventoryMonitor {

    /**
     * Used for the logger and as the owner of the scheduled kick task.
     */
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Supplies the persistent-data key, the per-material stack limits and the tag stamping used
     * throughout the scans.
     */
    private final ItemHashManager itemHashManager;

    /**
     * Accepts the plugin subclass but stores it as a plain JavaPlugin.
     */
    public InventoryMonitor(BlockSigningPlugin plugin, ConfigManager configManager, ItemHashManager itemHashManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.itemHashManager = itemHashManager;
    }

    /**
     * Checks for items missing hashes and assigns them.
     */
    public void checkForUnhashedItems() {
        // A whitelisted player is skipped only as the actor. Their items can still be stamped
        // through the inner loop when another player is the actor, and that other player's name
        // then goes into the hash.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (configManager.getWhitelist().contains(player.getUniqueId())) continue;

            applyMD5sToInventory(player, player.getInventory());
            applyMD5sToInventory(player, player.getEnderChest());

            // Also hash items in other online players' inventories and ender chests
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other.equals(player)) continue;
                // Each non-whitelisted player stamps every other online player's storage, so a
                // foreign inventory is visited up to N-1 times with N players. Only the first
                // visit stamps anything, because assignMD5ToItem skips items that already carry
                // the key.
                applyMD5sToInventory(player, other.getInventory());
                applyMD5sToInventory(player, other.getEnderChest());
            }
        }
    }

    /**
     * Helper method to apply hashes to an inventory, including nested items.
     */
    private void applyMD5sToInventory(Player player, Inventory inventory) {
        if (inventory == null) return;
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null && !item.getType().isAir() && !configManager.getBlacklistedItems().contains(item.getType())) {
                // An item that already has a tag keeps it; only untagged items get a new one.
                String existingHash = itemHashManager.getMD5(item);
                if (existingHash == null) {
                    itemHashManager.assignMD5ToItem(player, item);
                } else if (!itemHashManager.verifyItemHash(item, existingHash)) {
                }
                // Handle bundles: the meta hands out copies, so they are set back once hashed
                if (item.getItemMeta() instanceof BundleMeta bundleMeta) {
                    // getItems hands out copies, so stamping only changes those copies. setItems
                    // and then setItemMeta write them back into the bundle stack; without that
                    // write-back the tags on bundle contents would be lost.
                    List<ItemStack> bundleItems = bundleMeta.getItems();
                    for (ItemStack bundleItem : bundleItems) {
                        // Bundle contents are stamped one level deep only; bundles or containers
                        // inside a bundle are not descended into.
                        if (bundleItem != null && !configManager.getBlacklistedItems().contains(bundleItem.getType())) {
                            itemHashManager.assignMD5ToItem(player, bundleItem);
                        }
                    }
                    bundleMeta.setItems(bundleItems);
                    item.setItemMeta(bundleMeta);
                }
                // Handle block-state containers: the state is a copy, so it is set back once hashed
                if (item.getItemMeta() instanceof BlockStateMeta blockMeta) {
                    BlockState state = blockMeta.getBlockState();
                    Inventory containerInventory = null;
                    // For a chest, getBlockInventory gives only that single chest's own slots.
                    if (state instanceof Chest chest) containerInventory = chest.getBlockInventory();
                    else if (state instanceof ShulkerBox shulker) containerInventory = shulker.getInventory();
                    else if (state instanceof Barrel barrel) containerInventory = barrel.getInventory();

                    // The recursion stamps the container's slots with the same actor, and it
                    // follows further nested shulkers or bundles inside them.
                    if (containerInventory != null) applyMD5sToInventory(player, containerInventory);
                    // The state is written back even when no container type matched, which leaves
                    // other block states as they were.
                    blockMeta.setBlockState(state);
                    item.setItemMeta(blockMeta);
                }
            }
        }
    }

    /**
     * Scans player inventories for duplicates and bans if necessary.
     */
    public void scanForDuplicates() {
        // Month/day/two-digit year, then 12-hour time with an AM/PM marker.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy - h:mma");

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (configManager.getWhitelist().contains(player.getUniqueId())) continue;

            // Counts are kept per player and reset for each one, so a tag split between two
            // players is left to scanForCrossInventoryDuplicates.
            Map<String, Integer> hashCountMap = new HashMap<>();
            // A list, so flagged stacks that are equal as ItemStacks each go.
            List<ItemStack> toRemove = new ArrayList<>();
            List<ItemStack> allItems = new ArrayList<>();
            // Inventory contents come first and the ender chest second. Stacks seen earlier in
            // this order count toward the limit and stay; later stacks are the ones flagged.
            allItems.addAll(Arrays.asList(player.getInventory().getContents()));
            allItems.addAll(Arrays.asList(player.getEnderChest().getContents()));

            for (ItemStack item : allItems) {
                if (item != null && !item.getType().isAir() && !configManager.getBlacklistedItems().contains(item.getType())) {
                    // Filter: Skip if onlyScan enabled and item not in list (or exclude if enabled)
                    if (configManager.isOnlyScanEnabled() && !configManager.getOnlyScanItems().contains(item.getType())) continue;
                    // When only-scan is on, the exclusion list is not consulted.
                    if (!configManager.isOnlyScanEnabled() && configManager.getExcludedFromDupeScans().contains(item.getType())) continue;
                    ItemMeta itemMeta = item.getItemMeta();

                    if (itemMeta != null && itemMeta.getPersistentDataContainer().has(itemHashManager.getKey(), PersistentDataType.STRING)) {
                        String hash = itemMeta.getPersistentDataContainer().get(itemHashManager.getKey(), PersistentDataType.STRING);
                        int maxAllowed = itemHashManager.getMaxStackSize(item);
                        // Running totals decide the outcome. Example: two ender-pearl stacks of 16
                        // share a tag and the limit is 16. The totals run 16 and then 32, so only
                        // the second stack is flagged. Once a tag is over its limit, every further
                        // stack with that tag is flagged as well.
                        hashCountMap.merge(hash, item.getAmount(), Integer::sum);

                        if (hashCountMap.get(hash) > maxAllowed) {
                            toRemove.add(item);
                        }
                    }
                }
            }

            for (ItemStack item : toRemove) {
                // The tag is read again from the flagged stack; it was present when the stack was
                // flagged.
                String hash = item.getItemMeta().getPersistentDataContainer().get(itemHashManager.getKey(), PersistentDataType.STRING);
                String formattedTimestamp = dateFormat.format(new Date(System.currentTimeMillis()));

                // One stack equal to the flagged one goes, from the inventory or else the ender
                // chest, so an equal stack the scan kept stays.
                Inventory inventory = player.getInventory().first(item) >= 0 ? player.getInventory() : player.getEnderChest();
                // Clears the first slot holding an equal stack (same type, meta and amount). Equal
                // stacks are interchangeable, so removing any one of them leaves the same
                // contents.
                inventory.setItem(inventory.first(item), null);
                // Title fades in over 60 ticks, stays 70 and fades out over 20.
                player.sendTitle("§4 NO DUPING! ", "", 60, 70, 20);
                player.sendMessage("Duplicate item removed: " + hash);

                if (configManager.isPublicDupeMessages()) {
                    Bukkit.broadcastMessage("§c[AntiDupe] " + player.getName() + " caught duping " + item.getType().name() + " (Amount: " + item.getAmount() + ", Hash: " + hash + ", Time: " + formattedTimestamp + ")");
                }

                plugin.getLogger().info("Duplicate item removed for " + player.getName() + ": " + item + " " + hash);
                // Each flagged stack gets its own log entry and its own ban call, so one scan can
                // log and ban a player several times.
                logDupeDetection(player, item, hash);
                banPlayer(player, "Item duplication detected (Hash: " + hash + ")");
            }
        }
    }

    /**
     * Scans for duplicates across multiple players' inventories.
     */
    public void scanForCrossInventoryDuplicates() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy - h:mma");
        // A Set, so a player holding the same tag in several stacks counts once for that tag.
        Map<String, Set<Player>> hashToPlayers = new HashMap<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (configManager.getWhitelist().contains(player.getUniqueId())) continue;

            // The player is passed both as the scanned player and as the owner recorded in the
            // map.
            collectHashes(player, player.getInventory().getContents(), hashToPlayers, player);
            collectHashes(player, player.getEnderChest().getContents(), hashToPlayers, player);
        }

        for (Map.Entry<String, Set<Player>> entry : hashToPlayers.entrySet()) {
            String hash = entry.getKey();
            Set<Player> players = entry.getValue();

            // A tag held by just one player passes here even if that player is over the limit;
            // scanForDuplicates handles that case.
            if (players.size() > 1) {
                String formattedTimestamp = dateFormat.format(new Date(System.currentTimeMillis()));
                for (Player player : players) {
                    // Every holder loses all stacks carrying the tag; no copy is kept, and nothing
                    // is logged or banned on this path.
                    removeDuplicateFromInventory(player, hash, formattedTimestamp);
                }
            }
        }
    }

    /**
     * Helper method to collect hashes from items in a player's inventory.
     */
    private void collectHashes(Player player, ItemStack[] items, Map<String, Set<Player>> hashToPlayers, Player owner) {
        if (items == null) return;
        for (ItemStack item : items) {
            if (item != null && !item.getType().isAir() && !configManager.getBlacklistedItems().contains(item.getType())) {
                // Filter: Skip if onlyScan enabled and item not in list (or exclude if enabled)
                if (configManager.isOnlyScanEnabled() && !configManager.getOnlyScanItems().contains(item.getType())) continue;
                if (!configManager.isOnlyScanEnabled() && configManager.getExcludedFromDupeScans().contains(item.getType())) continue;
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    String hash = meta.getPersistentDataContainer().get(itemHashManager.getKey(), PersistentDataType.STRING);
                    if (hash != null) {
                        // Creates the holder set the first time a tag is seen, then adds this
                        // owner to it.
                        hashToPlayers.computeIfAbsent(hash, k -> new HashSet<>()).add(owner);
                    }
                }
            }
        }
    }

    /**
     * Helper method to remove a duplicate item from a player's inventory.
     */
    private void removeDuplicateFromInventory(Player player, String hash, String timestamp) {
        // Iterate manually to remove matching items
        for (ItemStack item : player.getInventory().getContents()) {
            // Unlike collectHashes, no blacklist or scan filter applies here; any stack with the
            // matching tag is removed.
            if (item != null && !item.getType().isAir()) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null && hash.equals(meta.getPersistentDataContainer().get(itemHashManager.getKey(), PersistentDataType.STRING))) {
                    // Inventory.remove(ItemStack) removes every stack equal to this one. The loop
                    // runs over the array snapshot from getContents, so it carries on after
                    // removals.
                    player.getInventory().remove(item);
                    player.sendTitle("§4 NO DUPING!", "", 60, 70, 20);
                    player.sendMessage("Cross-inventory duplicate removed: " + hash);
                }
            }
        }
        // Same pass over the ender chest, with the same message for each removed stack.
        for (ItemStack item : player.getEnderChest().getContents()) {
            if (item != null && !item.getType().isAir()) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null && hash.equals(meta.getPersistentDataContainer().get(itemHashManager.getKey(), PersistentDataType.STRING))) {
                    player.getEnderChest().remove(item);
                    player.sendTitle("§4 NO DUPING!", "", 60, 70, 20);
                    player.sendMessage("Cross-inventory duplicate removed: " + hash);
                }
            }
        }
    }

    /**
     * Logs a detected dupe to pending logs.
     */
    private void logDupeDetection(Player player, ItemStack item, String hash) {
        // The timestamp is formatted here on its own, in the same pattern the caller uses.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy - h:mma");
        String timestamp = dateFormat.format(new Date(System.currentTimeMillis()));
        // Each entry holds timestamp, player name, material name, amount and tag.
        Map<String, Object> log = new HashMap<>();
        log.put("timestamp", timestamp);
        log.put("player", player.getName());
        log.put("item", item.getType().name());
        log.put("amount", item.getAmount());
        log.put("hash", hash);
        // Locks on the list itself, so other code that reads or drains the pending list under the
        // same lock sees each entry whole.
        synchronized (configManager.getPendingDupeLogs()) {
            configManager.getPendingDupeLogs().add(log);
        }
    }

    /**
     * Bans a player if auto-ban is enabled.
     */
    private void banPlayer(Player player, String reason) {
        // With auto-ban off, only the removal, the messages and the log entry happen.
        if (configManager.isAutoBanEnabled()) {
            UUID playerUUID = player.getUniqueId();
            // Entries are keyed by UUID with name, reason and an epoch-millisecond timestamp;
            // repeat calls overwrite the same keys.
            configManager.getBansConfig().set(playerUUID + ".name", player.getName());
            configManager.getBansConfig().set(playerUUID + ".reason", reason);
            configManager.getBansConfig().set(playerUUID + ".timestamp", System.currentTimeMillis());
            configManager.saveBansFile();
            // Name ban with a null expiry; the last argument is recorded as the ban source.
            Bukkit.getServer().getBanList(BanList.Type.NAME).addBan(player.getName(), reason, null, "BlockSigningPlugin");
            // The kick runs as a scheduler task on a later server tick instead of inside the scan
            // loop.
            Bukkit.getScheduler().runTask(plugin, () -> player.kickPlayer("§cYou have been banned for: " + reason));
        }
    }
}
