/*
 * Tags items with MD5 hashes through ItemHashManager and removes items it judges duplicated. On
 * each inventory open, it hashes unhashed, non-blacklisted items in the player's inventory, ender
 * chest and the opened inventory, walking into bundles and container items, and removes any item
 * whose stored hash fails verification. A click in a menu recognised by its title schedules a
 * search, one tick later, for copies of the item taken onto the cursor. Merchant clicks and trade
 * selections mark the player so that a delayed task replaces placeholder SHOPKEEPER hashes with
 * real ones. scanForCrossInventoryDuplicates groups hashes across non-whitelisted online players
 * and strips any hash that more than one player holds. Every detection is queued in
 * ConfigManager's pending log, and with auto-ban on it is also written to bans.yml and turned into
 * a name ban and a kick.
 */
package org.lordavo.blocksigningplugin;

import java.text.SimpleDateFormat;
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
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.TradeSelectEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class ExternalInventoryHashAssigner implements Listener {
    private final JavaPlugin plugin;
    private final ItemHashManager itemHashManager;
    private final ConfigManager configManager;
    /**
     * UUIDs of players who recently traded; scanAndFixShopkeeperItems does nothing for anyone not
     * in this set. An entry is added on the event and removed 100 ticks after the delayed fix
     * runs. The set is touched only from event handlers and runTaskLater callbacks, which run on
     * the main thread.
     */
    private final Set<UUID> recentShopkeeperTraders = new HashSet<>();

    public ExternalInventoryHashAssigner(JavaPlugin plugin, ConfigManager configManager, ItemHashManager itemHashManager) {
        this.plugin = plugin;
        this.itemHashManager = itemHashManager;
        this.configManager = configManager;
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        // Each open re-scans the player's own inventory and ender chest as well, so items that
        // arrived there since the last open are hashed at the next open.
        if (!(event.getPlayer() instanceof Player player)) return;
        scanInventoryForPlayer(player, player.getInventory());
        scanInventoryForPlayer(player, player.getEnderChest());
        scanInventoryForPlayer(player, event.getInventory());
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Acts only when the cursor holds an item inside a shop menu. The clone keeps the item as
        // it was at click time, because the search runs one tick later, after the click has been
        // applied.
        if (isProtectedMenu(event.getView()) && event.getCursor() != null && !event.getCursor().getType().isAir()) {
            ItemStack takenItem = event.getCursor().clone();
            Bukkit.getScheduler().runTaskLater(plugin, () -> scanForProtectedItem(player, takenItem), 1L);
        }
        // The view type is matched by its enum name string.
        if (event.getView().getType().name().equals("MERCHANT")) {
            UUID playerUUID = player.getUniqueId();
            recentShopkeeperTraders.add(playerUUID);
            // The 3-tick delay lets the trade result reach the inventory before the fix runs. The
            // nested task then drops the mark 100 ticks later.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                scanAndFixShopkeeperItems(player);
                Bukkit.getScheduler().runTaskLater(plugin, () -> recentShopkeeperTraders.remove(playerUUID), 100L);
            }, 3L);
        }
    }

    // Shop menus are recognised by their title (and size for "Shop:" menus)
    private boolean isProtectedMenu(InventoryView view) {
        String title = view.getTitle();
        int size = view.getTopInventory().getSize();
        // For example, a 27-slot view titled "Shop: Tools" matches, but a 54-slot view with the
        // same title does not. Titles containing "Economy Shops" or equal to "Shop Menu" match at
        // any size.
        return title != null && (title.contains("Economy Shops") || title.equals("Shop Menu") || (size == 27 && title.startsWith("Shop:")));
    }

    private void scanForProtectedItem(Player player, ItemStack protectedItem) {
        if (protectedItem == null || protectedItem.getType().isAir()) return;
        // Only the player's inventory and ender chest are searched, not the menu or any open
        // container.
        scanSpecificItemInInventory(player, player.getInventory(), protectedItem);
        scanSpecificItemInInventory(player, player.getEnderChest(), protectedItem);
    }

    private void scanSpecificItemInInventory(Player player, Inventory inventory, ItemStack protectedItem) {
        if (inventory == null) return;
        for (ItemStack item : inventory.getContents()) {
            if (item == null) continue;
            if (itemsMatch(item, protectedItem)) {
                // Each matching stack is handled separately, so several copies produce several
                // messages and log records.
                handleProtectedItemDupe(player, item);
            }
        }
    }

    /**
     * Items must match on type and exact stack size. The hash is removed from both metas before
     * they are compared, so that an item can match the shop original whether or not it has been
     * hashed yet.
     */
    private boolean itemsMatch(ItemStack item1, ItemStack item2) {
        if (item1.getType() != item2.getType() || item1.getAmount() != item2.getAmount()) return false;
        ItemMeta meta1 = item1.getItemMeta();
        ItemMeta meta2 = item2.getItemMeta();
        // If either item has no meta, the two match only when both lack one.
        if (meta1 == null || meta2 == null) return meta1 == meta2;
        // Compare serialized metas with the hash taken out; getItemMeta gave copies
        meta1.getPersistentDataContainer().remove(itemHashManager.getKey());
        meta2.getPersistentDataContainer().remove(itemHashManager.getKey());
        return meta1.serialize().equals(meta2.serialize());
    }

    private void handleProtectedItemDupe(Player player, ItemStack item) {
        // May be null for an item never hashed. String concatenation then records it as "null
        // (Protected)".
        String existingHash = itemHashManager.getMD5(item);
        plugin.getLogger().warning("[AntiDupe] Player " + player.getName() + " duped protected menu item: " + item.getType() + " (Hash: " + existingHash + ")");
        // Inventory.remove(ItemStack) removes every stack equal to the given one, so identical
        // stacks in other slots of both inventories go too.
        player.getInventory().remove(item);
        player.getEnderChest().remove(item);
        player.sendTitle("§4 NO DUPING PROTECTED ITEMS!", "", 60, 70, 20);
        player.sendMessage("Protected menu item removed from inventory.");
        if (configManager.isPublicDupeMessages()) {
            Bukkit.broadcastMessage("§c[AntiDupe] " + player.getName() + " attempted to dupe a protected shop item: " + item.getType().name());
        }
        // Only queued here; the record reaches dupe_log.yml when
        // ConfigManager.flushPendingDupeLogs runs.
        logDupeDetection(player, item, existingHash + " (Protected)");
        if (configManager.isAutoBanEnabled()) {
            banPlayer(player, "Duplication of protected menu item detected");
        }
    }

    @EventHandler
    public void onTradeSelect(TradeSelectEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        UUID playerUUID = player.getUniqueId();
        // Same delayed fix path as a MERCHANT click in onInventoryClick.
        recentShopkeeperTraders.add(playerUUID);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            scanAndFixShopkeeperItems(player);
            Bukkit.getScheduler().runTaskLater(plugin, () -> recentShopkeeperTraders.remove(playerUUID), 100L);
        }, 3L);
    }

    private void scanAndFixShopkeeperItems(Player player) {
        UUID playerUUID = player.getUniqueId();
        // Returns early once the 100-tick mark has been removed.
        if (!recentShopkeeperTraders.contains(playerUUID)) return;
        // Only the main inventory's result decides whether the summary line is logged. Fixes in
        // the ender chest are logged per item only.
        boolean fixed = scanSpecificItemInInventoryForFix(player, player.getInventory());
        scanSpecificItemInInventoryForFix(player, player.getEnderChest());
        if (fixed) {
            plugin.getLogger().info("[AntiDupe] Fixed SHOPKEEPER hash(es) for player " + player.getName() + " after Shopkeeper trade.");
        }
    }

    // Replaces the placeholder "SHOPKEEPER" hash with a freshly assigned one
    private boolean scanSpecificItemInInventoryForFix(Player player, Inventory inventory) {
        if (inventory == null) return false;
        boolean fixedAny = false;
        // An indexed loop, so the re-hashed stack can be written back to the same slot with
        // setItem.
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item == null || item.getType().isAir() || configManager.getBlacklistedItems().contains(item.getType())) continue;
            ItemMeta meta = item.getItemMeta();
            if (meta == null) continue;
            String hash = meta.getPersistentDataContainer().get(itemHashManager.getKey(), PersistentDataType.STRING);
            if ("SHOPKEEPER".equals(hash)) {
                // The placeholder is removed and the meta applied first, so the item carries no
                // hash when assignMD5ToItem is called.
                meta.getPersistentDataContainer().remove(itemHashManager.getKey());
                item.setItemMeta(meta);
                itemHashManager.assignMD5ToItem(player, item);
                inventory.setItem(i, item);
                fixedAny = true;
                plugin.getLogger().info("[AntiDupe] Fixed SHOPKEEPER hash for player " + player.getName() + " on item: " + item.getType() + " (old: " + hash + ")");
            }
        }
        return fixedAny;
    }

    /**
     * Called by onInventoryOpen for each of its three inventories; a null inventory is ignored.
     */
    public void scanInventoryForPlayer(Player player, Inventory inventory) {
        if (inventory == null) return;
        for (ItemStack item : inventory.getContents()) {
            recursivelyApplyMD5(player, item);
        }
    }

    /**
     * Items with no hash are given one, and items whose stored hash fails verification are treated
     * as dupes. Bundles and chest, shulker and barrel items are then walked recursively. Nested
     * contents reached this way are copies from the item's meta, so they are set back on the
     * container item once hashed.
     */
    private void recursivelyApplyMD5(Player player, ItemStack item) {
        if (item == null || item.getType().isAir() || configManager.getBlacklistedItems().contains(item.getType())) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        // A null hash means the item was never tagged. A non-null hash that verifyItemHash rejects
        // is passed to handleDuplication as the expected value.
        String existingHash = itemHashManager.getMD5(item);
        if (existingHash == null) {
            itemHashManager.assignMD5ToItem(player, item);
        } else if (!itemHashManager.verifyItemHash(item, existingHash)) {
            handleDuplication(player, item, existingHash);
        }
        // The meta is read again, so the hash assigned above is kept when it is set back.
        if (item.getItemMeta() instanceof BundleMeta bundleMeta) {
            List<ItemStack> bundleItems = bundleMeta.getItems();
            for (ItemStack bundleItem : bundleItems) {
                recursivelyApplyMD5(player, bundleItem);
            }
            bundleMeta.setItems(bundleItems);
            item.setItemMeta(bundleMeta);
        }
        if (item.getItemMeta() instanceof BlockStateMeta blockMeta) {
            BlockState state = blockMeta.getBlockState();
            Inventory containerInventory = null;
            // Chests are read through getBlockInventory, and shulker boxes and barrels through
            // getInventory. Other block states have no contents walked.
            if (state instanceof Chest chest) {
                containerInventory = chest.getBlockInventory();
            } else if (state instanceof ShulkerBox shulker) {
                containerInventory = shulker.getInventory();
            } else if (state instanceof Barrel barrel) {
                containerInventory = barrel.getInventory();
            }
            if (containerInventory != null) {
                for (ItemStack containerItem : containerInventory.getContents()) {
                    recursivelyApplyMD5(player, containerItem);
                }
            }
            // The state is set back even when it is not one of the three container types, which
            // re-applies it unchanged.
            blockMeta.setBlockState(state);
            item.setItemMeta(blockMeta);
        }
    }

    public void scanForCrossInventoryDuplicates() {
        // One timestamp is shared by every removal in this scan.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy - h:mma");
        // Maps each hash to the set of players holding it. Because the set counts a player once
        // however many copies they hold, only hashes held by two or more players trigger removal.
        // For example, a hash in A's inventory and B's ender chest gives a set of size 2, so both
        // lose their stacks carrying it.
        Map<String, Set<Player>> hashToPlayers = new HashMap<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Whitelisted players neither add hashes nor have items removed.
            if (configManager.getWhitelist().contains(player.getUniqueId())) continue;
            collectHashes(player, player.getInventory().getContents(), hashToPlayers, player);
            collectHashes(player, player.getEnderChest().getContents(), hashToPlayers, player);
        }
        for (Map.Entry<String, Set<Player>> entry : hashToPlayers.entrySet()) {
            String hash = entry.getKey();
            Set<Player> players = entry.getValue();
            if (players.size() > 1) {
                String formattedTimestamp = dateFormat.format(new Date(System.currentTimeMillis()));
                for (Player player : players) {
                    removeDuplicateItems(player, hash, formattedTimestamp);
                }
            }
        }
    }

    /**
     * Checks only top-level stacks in the inventory and ender chest. Hashes nested in bundles or
     * container items count towards detection in collectHashes but are not matched by this loop.
     */
    private void removeDuplicateItems(Player player, String hash, String timestamp) {
        List<Inventory> inventories = Arrays.asList(player.getInventory(), player.getEnderChest());
        for (Inventory inv : inventories) {
            for (ItemStack item : inv.getContents()) {
                if (item == null || item.getType().isAir()) continue;
                ItemMeta meta = item.getItemMeta();
                if (meta == null) continue;
                String itemHash = meta.getPersistentDataContainer().get(itemHashManager.getKey(), PersistentDataType.STRING);
                if (hash.equals(itemHash)) {
                    // Removes every stack equal to this one from this inventory, not just the
                    // current slot.
                    inv.remove(item);
                    player.sendTitle("§4 NO DUPING!", "", 60, 70, 20);
                    player.sendMessage("Cross-inventory duplicate removed: " + hash);
                    if (configManager.isPublicDupeMessages()) {
                        Bukkit.broadcastMessage("§c[AntiDupe] " + player.getName() + " caught duping " + item.getType().name() + " (Amount: " + item.getAmount() + ", Hash: " + hash + ", Time: " + timestamp + ")");
                    }
                    logDupeDetection(player, item, hash);
                    if (configManager.isAutoBanEnabled()) {
                        banPlayer(player, "Cross-inventory item duplication detected (Hash: " + hash + ")");
                    }
                }
            }
        }
    }

    /**
     * Every call here passes the same player as both player and owner; owner is the one recorded
     * in the map.
     */
    private void collectHashes(Player player, ItemStack[] items, Map<String, Set<Player>> hashToPlayers, Player owner) {
        if (items == null) return;
        for (ItemStack item : items) {
            // The blacklist check applies at every nesting level, so blacklisted items inside a
            // shulker are skipped too.
            if (item == null || item.getType().isAir() || configManager.getBlacklistedItems().contains(item.getType())) continue;
            ItemMeta meta = item.getItemMeta();
            if (meta == null) continue;
            String hash = meta.getPersistentDataContainer().get(itemHashManager.getKey(), PersistentDataType.STRING);
            if (hash != null) {
                // computeIfAbsent creates the player set on a hash's first sighting.
                hashToPlayers.computeIfAbsent(hash, k -> new HashSet<>()).add(owner);
            }
            if (meta instanceof BundleMeta bundleMeta) {
                collectHashes(player, bundleMeta.getItems().toArray(new ItemStack[0]), hashToPlayers, owner);
            }
            if (meta instanceof BlockStateMeta blockMeta) {
                BlockState state = blockMeta.getBlockState();
                Inventory containerInventory = null;
                if (state instanceof Chest chest) {
                    containerInventory = chest.getBlockInventory();
                } else if (state instanceof ShulkerBox shulker) {
                    containerInventory = shulker.getInventory();
                } else if (state instanceof Barrel barrel) {
                    containerInventory = barrel.getInventory();
                }
                if (containerInventory != null) {
                    collectHashes(player, containerInventory.getContents(), hashToPlayers, owner);
                }
            }
        }
    }

    /**
     * The stored hash arrives as expectedHash and is what the log, the messages and the ban reason
     * show.
     */
    private void handleDuplication(Player player, ItemStack item, String expectedHash) {
        plugin.getLogger().warning("[AntiDupe] Player " + player.getName() + " has a mismatched item: " + item.getType() + " (expected MD5: " + expectedHash + ")");
        player.getInventory().remove(item);
        player.getEnderChest().remove(item);
        player.sendTitle("§4 NO DUPING!", "", 60, 70, 20);
        player.sendMessage("Suspicious item removed: " + expectedHash);
        if (configManager.isPublicDupeMessages()) {
            Bukkit.broadcastMessage("§c[AntiDupe] " + player.getName() + " had a suspicious " + item.getType().name());
        }
        logDupeDetection(player, item, expectedHash);
        if (configManager.isAutoBanEnabled()) {
            banPlayer(player, "Suspicious item detected (Hash: " + expectedHash + ")");
        }
    }

    private void logDupeDetection(Player player, ItemStack item, String hash) {
        // Timestamps have minute resolution in the pattern MM/dd/yy - h:mma, so several records
        // can share one timestamp; flushPendingDupeLogs numbers those apart.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy - h:mma");
        String timestamp = dateFormat.format(new Date(System.currentTimeMillis()));
        Map<String, Object> log = new HashMap<>();
        log.put("timestamp", timestamp);
        log.put("player", player.getName());
        log.put("item", item.getType().name());
        log.put("amount", item.getAmount());
        log.put("hash", hash);
        // Locks the same list as flushPendingDupeLogs, so an add cannot fall between the flush's
        // iteration and its clear().
        synchronized (configManager.getPendingDupeLogs()) {
            configManager.getPendingDupeLogs().add(log);
        }
    }

    private void banPlayer(Player player, String reason) {
        if (configManager.isAutoBanEnabled()) {
            UUID playerUUID = player.getUniqueId();
            // bans.yml is keyed by UUID, with the name, reason and epoch-millisecond time.
            // saveBansFile then writes it asynchronously while the plugin is enabled.
            configManager.getBansConfig().set(playerUUID + ".name", player.getName());
            configManager.getBansConfig().set(playerUUID + ".reason", reason);
            configManager.getBansConfig().set(playerUUID + ".timestamp", System.currentTimeMillis());
            configManager.saveBansFile();
            // A name ban with a null expiry and a fixed source label.
            Bukkit.getServer().getBanList(BanList.Type.NAME).addBan(player.getName(), reason, null, "BlockSigningPlugin");
            // The kick is scheduled as a main-thread task, so it happens after the current call
            // returns rather than inside it.
            Bukkit.getScheduler().runTask(plugin, () -> player.kickPlayer("§cYou have been banned for: " + reason));
        }
    }
}
