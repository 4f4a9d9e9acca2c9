/*
 * Holds the tag logic shared by the event handlers and the scans. It tags a stack once, decides
 * whether a stack is unique, and finds tagged stacks whose amounts exceed one stack within an
 * inventory or whose tag appears with more than one player. It also tags or merges untagged stacks
 * at a throttled rate. Tags live in each stack's persistent data under the config key.
 * assignMD5ToItem and the merges keep the config's global hash-to-UUID map in step, while the
 * scans read tags from the items alone. Each duplicate found is removed, and the player is shown a
 * title and message, logged, recorded through logDupeDetection and banned through banPlayer.
 */
package org.lordavo.blocksigningplugin.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.lordavo.blocksigningplugin.config.PluginConfig;

public class ItemUtil {

    /**
     * Tags a stack only when it has meta and no tag yet, so a second call on a tagged stack
     * changes nothing and adds no map entry. The hash is built from the holder's name, the
     * material, the current time and the amount.
     */
    public static void assignMD5ToItem(Player player, ItemStack item, PluginConfig config, JavaPlugin plugin) {
        if (item == null || item.getType().isAir() || config.getBlacklistedItems().contains(item.getType())) {
            if (config.isDebugEnabled()) {
                plugin.getLogger().info("Skipping hash assignment for " + player.getName() + ": Item is null, air, or blacklisted");
            }
            return;
        }

        ItemMeta itemMeta = item.getItemMeta();
        if (itemMeta != null) {
            if (!itemMeta.getPersistentDataContainer().has(config.getKey(), PersistentDataType.STRING)) {
                String hash = HashUtil.calculateHash(player.getName(), item.getType().name(), System.currentTimeMillis(), item.getAmount());
                itemMeta.getPersistentDataContainer().set(config.getKey(), PersistentDataType.STRING, hash);
                item.setItemMeta(itemMeta);
                config.getGlobalMD5Map().put(hash, player.getUniqueId());
                if (config.isDebugEnabled()) {
                    plugin.getLogger().info("Assigned hash " + hash + " to " + item.getType().name() + " for " + player.getName());
                }
            }
        }
    }

    /**
     * A stack counts as unique when its material name is in the custom item list, when its meta
     * has a display name, lore or enchantments, or when its max stack size is 1; null and air are
     * never unique. StackSizeManager also gives enchanted stacks a max of 1, so the enchant check
     * and the size check overlap. Unique stacks are tagged but kept out of every merge.
     */
    public static boolean isUniqueItem(ItemStack item, PluginConfig config) {
        if (item == null || item.getType().isAir()) return false;
        ItemMeta meta = item.getItemMeta();
        return config.getCustomItems().contains(item.getType().name()) ||
                (meta != null && (meta.hasDisplayName() || meta.hasLore() || meta.hasEnchants())) ||
                config.getStackSizeManager().getMaxStackSize(item) == 1;
    }

    /**
     * Adds up the amounts of stacks that share a hash within one inventory. A stack is flagged
     * once the running total passes the limit, the max stack size; a unique item, such as a
     * renamed one, still stacks that far. Two 40-count stacks with the same hash and a limit of 64
     * reach 80, so the second one is flagged.
     */
    public static void scanInventoryForDuplicates(Player player, PluginConfig config, JavaPlugin plugin) {
        PlayerInventory inventory = player.getInventory();
        Map<String, Integer> hashCountMap = new HashMap<>();
        List<ItemStack> toRemove = new ArrayList<>();

        for (ItemStack item : inventory.getContents()) {
            if (item == null || item.getType().isAir() || config.getBlacklistedItems().contains(item.getType())) continue;

            ItemMeta itemMeta = item.getItemMeta();
            if (itemMeta != null && itemMeta.getPersistentDataContainer().has(config.getKey(), PersistentDataType.STRING)) {
                String hash = itemMeta.getPersistentDataContainer().get(config.getKey(), PersistentDataType.STRING);
                int maxAllowed = config.getStackSizeManager().getMaxStackSize(item);

                // merge adds each stack's amount to the running total for its hash, starting from
                // that amount when the hash is new.
                hashCountMap.merge(hash, item.getAmount(), Integer::sum);

                // Only the stack that pushes the total past the limit, and each later stack with
                // that hash, is flagged; earlier stacks are kept.
                if (hashCountMap.get(hash) > maxAllowed) {
                    toRemove.add(item);
                }
            }
        }

        // Removal waits until the scan ends, so every total is counted over the unchanged
        // inventory. Each flagged stack brings its own title, log entry and banPlayer call.
        for (ItemStack item : toRemove) {
            String hash = item.getItemMeta().getPersistentDataContainer().get(config.getKey(), PersistentDataType.STRING);
            // One stack equal to this one is taken out, so an equal stack the scan kept stays.
            inventory.setItem(inventory.first(item), null);
            player.sendTitle("§4☠ NO DUPING! ☠", "", 60, 70, 20);
            player.sendMessage("Duplicate item removed: " + hash);
            plugin.getLogger().info("Duplicate item removed for " + player.getName() + ": " + item + " " + hash);
            config.logDupeDetection(player, item, hash);
            config.banPlayer(player, "Item duplication detected (Hash: " + hash + ")");
        }
    }

    /**
     * Groups players by each tag they hold, using a set so that several stacks with one tag in one
     * inventory count as one player. A tag held by two or more players is a cross-inventory
     * duplicate: every stack with that tag is removed from each of those players, and each removal
     * brings the title, message, log entries and a banPlayer call. Example: the same tag in the
     * inventories of two players gives a set of size 2, so both lose those stacks.
     */
    public static void scanForCrossInventoryDuplicates(Collection<? extends Player> players, PluginConfig config, JavaPlugin plugin) {
        Map<String, Set<Player>> hashToPlayers = new HashMap<>();

        for (Player player : players) {
            for (ItemStack item : player.getInventory().getContents()) {
                if (item == null || item.getType().isAir() || config.getBlacklistedItems().contains(item.getType())) continue;

                ItemMeta itemMeta = item.getItemMeta();
                if (itemMeta != null && itemMeta.getPersistentDataContainer().has(config.getKey(), PersistentDataType.STRING)) {
                    String hash = itemMeta.getPersistentDataContainer().get(config.getKey(), PersistentDataType.STRING);
                    hashToPlayers.computeIfAbsent(hash, k -> new HashSet<>()).add(player);
                }
            }
        }

        for (Map.Entry<String, Set<Player>> entry : hashToPlayers.entrySet()) {
            String hash = entry.getKey();
            Set<Player> affectedPlayers = entry.getValue();

            if (affectedPlayers.size() > 1) {
                for (Player player : affectedPlayers) {
                    PlayerInventory inventory = player.getInventory();
                    for (ItemStack item : inventory.getContents()) {
                        if (item == null || item.getType().isAir()) continue;

                        ItemMeta meta = item.getItemMeta();
                        if (meta != null && hash.equals(meta.getPersistentDataContainer().get(config.getKey(), PersistentDataType.STRING))) {
                            inventory.remove(item);
                            player.sendTitle("§4☠ NO DUPING! ☠", "", 60, 70, 20);
                            player.sendMessage("Cross-inventory duplicate removed: " + hash);
                            plugin.getLogger().info("Cross-inventory duplicate removed for " + player.getName() + ": " + item + " " + hash);
                            config.logDupeDetection(player, item, hash);
                            config.banPlayer(player, "Cross-inventory item duplication detected (Hash: " + hash + ")");
                        }
                    }
                }
            }
        }
    }

    /**
     * Tags stacks that entered the inventory without a tag, at most once per configured interval
     * for each player. Untagged stacks are grouped by material. A unique one gets its own tag; any
     * other is folded into the first tagged, non-unique stack of that material that can take its
     * whole amount, which then gets a fresh tag. A stack that finds no room stays where it is and
     * gets a tag of its own.
     */
    public static void checkAndHashUnhashedItems(Player player, PluginConfig config, JavaPlugin plugin) {
        // A player with no recorded check gets 0, so the first call always runs.
        long lastCheck = config.getLastPurchaseCheck().getOrDefault(player.getUniqueId(), 0L);
        // Interval is configured in ticks; one tick is 50 ms
        if (System.currentTimeMillis() - lastCheck < config.getUnhashedCheckIntervalTicks() * 50L) {
            // Example: an interval of 100 ticks is 5000 ms, so a call 3000 ms after the last full
            // pass returns here without updating the stored time.
            return;
        }

        PlayerInventory inventory = player.getInventory();
        Map<Material, List<ItemStack>> itemsToStack = new HashMap<>();

        for (ItemStack item : inventory.getContents()) {
            if (item == null || item.getType().isAir() || config.getBlacklistedItems().contains(item.getType())) continue;

            ItemMeta itemMeta = item.getItemMeta();
            if (itemMeta != null && !itemMeta.getPersistentDataContainer().has(config.getKey(), PersistentDataType.STRING)) {
                itemsToStack.computeIfAbsent(item.getType(), k -> new ArrayList<>()).add(item);
            }
        }

        for (Map.Entry<Material, List<ItemStack>> entry : itemsToStack.entrySet()) {
            Material material = entry.getKey();
            List<ItemStack> unhashedItems = entry.getValue();

            for (ItemStack unhashedItem : unhashedItems) {
                if (isUniqueItem(unhashedItem, config)) {
                    assignMD5ToItem(player, unhashedItem, config, plugin);
                    if (config.isDebugEnabled()) {
                        plugin.getLogger().info("Assigned new hash to unique unhashed item " + material.name() + " for " + player.getName());
                    }
                    continue;
                }

                // The candidate must already carry a tag, so an untagged stack is never merged
                // into another untagged one.
                for (ItemStack existingItem : inventory.getContents()) {
                    if (existingItem == null || existingItem.getType() != material ||
                            config.getBlacklistedItems().contains(existingItem.getType()) ||
                            isUniqueItem(existingItem, config)) continue;

                    ItemMeta existingMeta = existingItem.getItemMeta();
                    if (existingMeta != null && existingMeta.getPersistentDataContainer().has(config.getKey(), PersistentDataType.STRING)) {
                        int maxStackSize = config.getStackSizeManager().getMaxStackSize(existingItem);
                        int totalAmount = existingItem.getAmount() + unhashedItem.getAmount();
                        // Example: a tagged stack of 60 and an untagged 10 make 70, over a max of
                        // 64, so the loop moves on and the 10 may end up tagged alone.
                        if (totalAmount <= maxStackSize) {
                            String oldHash = existingMeta.getPersistentDataContainer().get(config.getKey(), PersistentDataType.STRING);
                            config.getGlobalMD5Map().remove(oldHash);

                            String newHash = HashUtil.calculateHash(player.getName(), existingItem.getType().name(), System.currentTimeMillis(), totalAmount);
                            existingMeta.getPersistentDataContainer().set(config.getKey(), PersistentDataType.STRING, newHash);
                            existingItem.setItemMeta(existingMeta);
                            existingItem.setAmount(totalAmount);

                            config.getGlobalMD5Map().put(newHash, player.getUniqueId());
                            // Removes the untagged stack only after its amount has been added to
                            // the tagged one, so the amount is not lost. It is emptied first, so
                            // the removal takes this stack alone and the check below sees it merged.
                            unhashedItem.setAmount(0);
                            inventory.remove(unhashedItem);

                            if (config.isDebugEnabled()) {
                                plugin.getLogger().info("Stacked unhashed item " + material.name() + " (crafting/shop) for " + player.getName() + ", new hash: " + newHash);
                            }
                            break;
                        }
                    }
                }

                // An amount of 0 marks a stack that was merged above; any other stack is tagged
                // where it lies.
                if (unhashedItem.getAmount() > 0) {
                    assignMD5ToItem(player, unhashedItem, config, plugin);
                    if (config.isDebugEnabled()) {
                        plugin.getLogger().info("Assigned new hash to unstacked item " + material.name() + " (crafting/shop) for " + player.getName());
                    }
                }
            }
        }

        // The time is stored only after a full pass, so an early return does not push the next
        // check back.
        config.getLastPurchaseCheck().put(player.getUniqueId(), System.currentTimeMillis());
    }
}
