/*
 * Finds items whose hash, a string stored in the item's persistent data under the item manager's
 * key, shows up too often, and strips them from online players. One pass checks each player's own
 * inventory against a per-hash stack limit; the other looks for a hash held by more than one
 * player. Both skip whitelisted players and blacklisted item types. Each removal is logged through
 * the ban manager and passed to its ban call, which bans only when auto-ban is on.
 */
package org.lordavo.blocksigningplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Scans player inventories for duplicate items.
 */
public class DuplicateScanner {

    private final BlockSigningPlugin plugin;
    private final ItemManager itemManager;
    private final BanManager banManager;
    private final ConfigManager configManager;

    public DuplicateScanner(BlockSigningPlugin plugin, ItemManager itemManager, BanManager banManager, ConfigManager configManager) {
        this.plugin = plugin;
        this.itemManager = itemManager;
        this.banManager = banManager;
        this.configManager = configManager;
    }

    /**
     * Each player gets a fresh tally, so this pass only catches a hash repeated within one
     * inventory.
     */
    public void scanForDuplicates() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (configManager.getWhitelistedPlayers().contains(player.getUniqueId())) {
                if (configManager.isDebugEnabled()) {
                    plugin.getLogger().info("Skipping duplicate scan for whitelisted player " + player.getName());
                }
                continue;
            }

            PlayerInventory inventory = player.getInventory();
            // Running total of item amounts per hash, in slot order.
            Map<String, Integer> hashCountMap = new HashMap<>();
            // Marked items are collected and removed after the scan, so the inventory is not
            // changed while its contents are being iterated. A list, so equal marked stacks each go.
            List<ItemStack> toRemove = new ArrayList<>();

            for (ItemStack item : inventory.getContents()) {
                if (item == null || item.getType().isAir() || configManager.getBlacklistedItems().contains(item.getType())) continue;

                ItemMeta itemMeta = item.getItemMeta();
                // Items with no meta, or no string under the key, are never counted, so unsigned
                // items cannot be flagged.
                if (itemMeta == null || !itemMeta.getPersistentDataContainer().has(itemManager.getKey(), PersistentDataType.STRING)) continue;

                String hash = itemMeta.getPersistentDataContainer().get(itemManager.getKey(), PersistentDataType.STRING);
                // Every item may total up to its max stack size per hash; a unique item, such as a
                // renamed one, still stacks that far.
                int maxAllowed = itemManager.getMaxStackSize(item);

                // With a limit of 64 and two stacks of 40 and 30 sharing a hash, the first leaves
                // the total at 40 and is kept, while the second lifts it to 70 and is marked. Any
                // later stack with that hash is marked too, since the total only grows.
                hashCountMap.merge(hash, item.getAmount(), Integer::sum);

                if (hashCountMap.get(hash) > maxAllowed) {
                    toRemove.add(item);
                }
            }

            for (ItemStack item : toRemove) {
                String hash = item.getItemMeta().getPersistentDataContainer().get(itemManager.getKey(), PersistentDataType.STRING);
                // One stack equal to the marked one goes, so an equal stack the scan kept stays.
                inventory.setItem(inventory.first(item), null);
                player.sendTitle("§4 NO DUPING! ", "", 60, 70, 20);
                player.sendMessage("Duplicate item removed: " + hash);
                plugin.getLogger().info("Duplicate item removed for " + player.getName() + ": " + item.toString() + " " + hash);

                // Log duplication detection
                banManager.logDupeDetection(player, item, hash);
                // Called once per marked stack, so one player can get several log entries and ban
                // calls in a single scan.
                banManager.banPlayer(player, "Item duplication detected (Hash: " + hash + ")");
            }
        }
    }

    /**
     * Counts players per hash rather than amounts, so a hash held twice by one player is not
     * flagged here.
     */
    public void scanForCrossInventoryDuplicates() {
        Map<String, Set<Player>> hashToPlayers = new HashMap<>(); // Maps item hash to players holding it

        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (configManager.getWhitelistedPlayers().contains(player.getUniqueId())) {
                if (configManager.isDebugEnabled()) {
                    plugin.getLogger().info("Skipping cross-inventory scan for whitelisted player " + player.getName());
                }
                continue;
            }

            PlayerInventory inventory = player.getInventory();
            for (ItemStack item : inventory.getContents()) {
                if (item == null || item.getType().isAir() || configManager.getBlacklistedItems().contains(item.getType())) continue;

                ItemMeta itemMeta = item.getItemMeta();
                if (itemMeta != null && itemMeta.getPersistentDataContainer().has(itemManager.getKey(), PersistentDataType.STRING)) {
                    String hash = itemMeta.getPersistentDataContainer().get(itemManager.getKey(), PersistentDataType.STRING);
                    // The set holds each player once per hash, however many stacks that player has
                    // with it.
                    hashToPlayers.computeIfAbsent(hash, k -> new HashSet<>()).add(player);
                }
            }
        }

        // Process duplicates
        for (Map.Entry<String, Set<Player>> entry : hashToPlayers.entrySet()) {
            String hash = entry.getKey();
            Set<Player> players = entry.getValue();

            // Only a hash found in two or more inventories counts; every holder then loses every
            // stack with that hash, with no way to tell the first holder from a copy.
            if (players.size() > 1) {
                for (Player player : players) {
                    PlayerInventory inventory = player.getInventory();
                    for (ItemStack item : inventory.getContents()) {
                        // Unlike the gathering pass, this loop does not skip blacklisted types; it
                        // matches on the hash alone.
                        if (item == null || item.getType().isAir()) continue;
                        ItemMeta meta = item.getItemMeta();
                        if (meta != null && hash.equals(meta.getPersistentDataContainer().get(itemManager.getKey(), PersistentDataType.STRING))) {
                            // Bukkit's remove(ItemStack) takes out every stack equal to this one,
                            // not only this slot.
                            inventory.remove(item);
                            player.sendTitle("§4 NO DUPING! ", "", 60, 70, 20);
                            player.sendMessage("Cross-inventory duplicate removed: " + hash);
                            plugin.getLogger().info("Cross-inventory duplicate removed for " + player.getName() + ": " + item.toString() + " " + hash);

                            // Log duplication detection
                            banManager.logDupeDetection(player, item, hash);
                            // Each matching stack leads to its own log entry and ban call for that
                            // player.
                            banManager.banPlayer(player, "Cross-inventory item duplication detected (Hash: " + hash + ")");
                        }
                    }
                }
            }
        }
    }

}
