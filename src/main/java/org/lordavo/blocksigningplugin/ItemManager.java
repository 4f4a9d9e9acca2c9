/*
 * Tags inventory items with a generated hash string stored in each item's persistent data under a
 * plugin-scoped key, and records every hash against a player UUID in an in-memory map. Three
 * held-item actions work on the main-hand stack: adding its material to the configured
 * custom-items list, setting or regenerating its hash, and showing its hash. A periodic scan walks
 * online, non-whitelisted players' inventories, throttled per player, and gives qualifying unique
 * items their own hash. For plain unhashed stacks it either merges them into a hashed stack of the
 * same material that has room, re-hashing that stack, or hashes them on their own. Stack limits
 * come from config first, then a built-in table that initializeCustomStackSizes must fill, then
 * the material's default.
 */
package org.lordavo.blocksigningplugin;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class ItemManager {
    /**
     * Used only for the logger and for reaching the server's online player list.
     */
    private final BlockSigningPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Built once in the constructor from the plugin namespace; every read and write of an item
     * hash goes through this same key, so items tagged by one method are recognised by the others.
     */
    private final NamespacedKey key;
    /**
     * Maps a hash to the UUID of the player it was issued for; filled by assignMD5ToItem,
     * modifyItemHash, addHash and the merge step, and emptied only by removeHash and by the merge
     * step when it replaces a stack's hash.
     */
    private final Map<String, UUID> globalMD5Map = new ConcurrentHashMap<>();
    /**
     * Per-player time in milliseconds when the last scan of that player finished; a missing entry
     * reads as 0, so the first scan of a player always runs.
     */
    private final Map<UUID, Long> lastPurchaseCheck = new ConcurrentHashMap<>();
    /**
     * Built-in stack limits by material; stays empty until initializeCustomStackSizes runs, and
     * until then getMaxStackSize falls straight through to the material default.
     */
    private final Map<Material, Integer> customStackSizes = new EnumMap<>(Material.class);

    public ItemManager(BlockSigningPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.key = new NamespacedKey(plugin, "hash");
    }

    public NamespacedKey getKey() {
        return key;
    }

    /**
     * A hash that is already present is overwritten with the new UUID rather than rejected.
     */
    public void addHash(String hash, UUID uuid) {
        globalMD5Map.put(hash, uuid);
    }

    public void removeHash(String hash) {
        globalMD5Map.remove(hash);
    }

    /**
     * Repeated calls only re-put the same values, so calling it more than once is harmless.
     */
    public void initializeCustomStackSizes() {
        // Items with a custom max stack size of 16
        customStackSizes.put(Material.ENDER_PEARL, 16);
        customStackSizes.put(Material.SNOWBALL, 16);
        customStackSizes.put(Material.EGG, 16);
        customStackSizes.put(Material.ENDER_EYE, 16);
        customStackSizes.put(Material.EXPERIENCE_BOTTLE, 16);
        customStackSizes.put(Material.SPLASH_POTION, 16);
        customStackSizes.put(Material.LINGERING_POTION, 16);
        customStackSizes.put(Material.FIRE_CHARGE, 16);
        customStackSizes.put(Material.HONEY_BOTTLE, 16);
        customStackSizes.put(Material.MILK_BUCKET, 16);
        customStackSizes.put(Material.WATER_BUCKET, 16);
        customStackSizes.put(Material.LAVA_BUCKET, 16);
        customStackSizes.put(Material.POWDER_SNOW_BUCKET, 16);
        customStackSizes.put(Material.SUSPICIOUS_STEW, 16);
        customStackSizes.put(Material.CAKE, 16);
        customStackSizes.put(Material.BEDROCK, 16);
        customStackSizes.put(Material.COMMAND_BLOCK, 16);
        customStackSizes.put(Material.STRUCTURE_BLOCK, 16);
        customStackSizes.put(Material.STRUCTURE_VOID, 16);
        customStackSizes.put(Material.BARRIER, 16);
        customStackSizes.put(Material.DEBUG_STICK, 16);
        customStackSizes.put(Material.DRAGON_EGG, 16);
        // Items with max stack size 1
        Material[] unstackableItems = {
                Material.WOODEN_SWORD, Material.STONE_SWORD, Material.IRON_SWORD, Material.GOLDEN_SWORD,
                Material.DIAMOND_SWORD, Material.NETHERITE_SWORD, Material.WOODEN_PICKAXE, Material.STONE_PICKAXE,
                Material.IRON_PICKAXE, Material.GOLDEN_PICKAXE, Material.DIAMOND_PICKAXE, Material.NETHERITE_PICKAXE,
                Material.WOODEN_AXE, Material.STONE_AXE, Material.IRON_AXE, Material.GOLDEN_AXE,
                Material.DIAMOND_AXE, Material.NETHERITE_AXE, Material.WOODEN_SHOVEL, Material.STONE_SHOVEL,
                Material.IRON_SHOVEL, Material.GOLDEN_SHOVEL, Material.DIAMOND_SHOVEL, Material.NETHERITE_SHOVEL,
                Material.WOODEN_HOE, Material.STONE_HOE, Material.IRON_HOE, Material.GOLDEN_HOE,
                Material.DIAMOND_HOE, Material.NETHERITE_HOE, Material.FISHING_ROD, Material.BOW,
                Material.CROSSBOW, Material.TRIDENT, Material.FLINT_AND_STEEL, Material.SHEARS,
                Material.CARROT_ON_A_STICK, Material.WARPED_FUNGUS_ON_A_STICK, Material.SPYGLASS,
                Material.LEATHER_HELMET, Material.CHAINMAIL_HELMET, Material.IRON_HELMET,
                Material.GOLDEN_HELMET, Material.DIAMOND_HELMET, Material.NETHERITE_HELMET,
                Material.LEATHER_CHESTPLATE, Material.CHAINMAIL_CHESTPLATE, Material.IRON_CHESTPLATE,
                Material.GOLDEN_CHESTPLATE, Material.DIAMOND_CHESTPLATE, Material.NETHERITE_CHESTPLATE,
                Material.LEATHER_LEGGINGS, Material.CHAINMAIL_LEGGINGS, Material.IRON_LEGGINGS,
                Material.GOLDEN_LEGGINGS, Material.DIAMOND_LEGGINGS, Material.NETHERITE_LEGGINGS,
                Material.LEATHER_BOOTS, Material.CHAINMAIL_BOOTS, Material.IRON_BOOTS,
                Material.GOLDEN_BOOTS, Material.DIAMOND_BOOTS, Material.NETHERITE_BOOTS,
                Material.ELYTRA, Material.TURTLE_HELMET, Material.SHULKER_BOX, Material.WHITE_SHULKER_BOX,
                Material.ORANGE_SHULKER_BOX, Material.MAGENTA_SHULKER_BOX, Material.LIGHT_BLUE_SHULKER_BOX,
                Material.YELLOW_SHULKER_BOX, Material.LIME_SHULKER_BOX, Material.PINK_SHULKER_BOX,
                Material.GRAY_SHULKER_BOX, Material.LIGHT_GRAY_SHULKER_BOX, Material.CYAN_SHULKER_BOX,
                Material.PURPLE_SHULKER_BOX, Material.BLUE_SHULKER_BOX, Material.BROWN_SHULKER_BOX,
                Material.GREEN_SHULKER_BOX, Material.RED_SHULKER_BOX, Material.BLACK_SHULKER_BOX,
                Material.SHIELD, Material.TOTEM_OF_UNDYING, Material.WRITABLE_BOOK,
                Material.MUSIC_DISC_13, Material.MUSIC_DISC_CAT,
                Material.MUSIC_DISC_BLOCKS, Material.MUSIC_DISC_CHIRP, Material.MUSIC_DISC_FAR,
                Material.MUSIC_DISC_MALL, Material.MUSIC_DISC_MELLOHI, Material.MUSIC_DISC_STAL,
                Material.MUSIC_DISC_STRAD, Material.MUSIC_DISC_WARD, Material.MUSIC_DISC_11,
                Material.MUSIC_DISC_WAIT, Material.MUSIC_DISC_PIGSTEP, Material.MUSIC_DISC_OTHERSIDE,
                Material.OAK_BOAT, Material.SPRUCE_BOAT,
                Material.BIRCH_BOAT, Material.JUNGLE_BOAT, Material.ACACIA_BOAT,
                Material.DARK_OAK_BOAT, Material.MANGROVE_BOAT, Material.CHERRY_BOAT,
                Material.BAMBOO_RAFT, Material.MINECART, Material.FURNACE_MINECART,
                Material.CHEST_MINECART, Material.TNT_MINECART, Material.HOPPER_MINECART,
                Material.COMMAND_BLOCK_MINECART, Material.POTION, Material.FLOWER_BANNER_PATTERN,
                Material.CREEPER_BANNER_PATTERN, Material.SKULL_BANNER_PATTERN, Material.MOJANG_BANNER_PATTERN,
                Material.GLOBE_BANNER_PATTERN, Material.PIGLIN_BANNER_PATTERN, Material.ENCHANTED_BOOK,
                Material.TROPICAL_FISH_BUCKET, Material.AXOLOTL_BUCKET, Material.TADPOLE_BUCKET,
                Material.PUFFERFISH_BUCKET, Material.SALMON_BUCKET, Material.COD_BUCKET,
                Material.BRUSH
        };
        // These puts run after the 16-entry block, so the listed materials end up with a limit of
        // 1.
        for (Material material : unstackableItems) {
            customStackSizes.put(material, 1);
        }
    }

    /**
     * Returns false and messages the player when the hand is empty or the material is already
     * listed; otherwise appends the material name to the list returned by the config manager and
     * returns true.
     */
    public boolean addCustomItem(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR) {
            player.sendMessage("§cYou must be holding an item to add it as a custom item!");
            return false;
        }

        String typeName = item.getType().name();
        // Matching is by material name only, so once one item of a material is added, every item
        // of that material counts as custom in isUniqueItem.
        if (configManager.getCustomItems().contains(typeName)) {
            player.sendMessage("§cThis item is already in the custom items list!");
            return false;
        }

        configManager.getCustomItems().add(typeName);
        player.sendMessage("§aSuccessfully added " + typeName + " to custom items list!");
        if (configManager.isDebugEnabled()) {
            plugin.getLogger().info(player.getName() + " added " + typeName + " to custom items list");
        }
        return true;
    }

    /**
     * Unlike assignMD5ToItem, this overwrites any hash the item already carries; a blank or
     * whitespace-only argument means generate one, while "  abc " is stored as "abc".
     */
    public boolean modifyItemHash(Player player, String customHash) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR) {
            player.sendMessage("§cYou must be holding an item to modify its hash!");
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        String hashToUse;
        if (customHash != null && !customHash.trim().isEmpty()) {
            hashToUse = customHash.trim();
        } else {
            // Generated exactly as in assignMD5ToItem, so the random nonce makes each run produce
            // a different value.
            hashToUse = calculateHash(player.getName(), item.getType().name(), System.currentTimeMillis(), item.getAmount());
        }

        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, hashToUse);
        // The meta from getItemMeta is a copy in Bukkit, so the new tag only reaches the held
        // stack once it is written back here.
        item.setItemMeta(meta);
        // The hash is recorded for the player who ran the action, whoever first owned the item.
        globalMD5Map.put(hashToUse, player.getUniqueId());

        player.sendMessage("§aSuccessfully modified hash of " + item.getType().name() + " to: " + hashToUse);
        if (configManager.isDebugEnabled()) {
            plugin.getLogger().info(player.getName() + " modified hash of " + item.getType().name() + " to: " + hashToUse);
        }
        return true;
    }

    /**
     * Returns false only for an empty hand or missing metadata; an item without a hash still
     * returns true after telling the player so.
     */
    public boolean viewItemHash(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR) {
            player.sendMessage("§cYou must be holding an item to view its hash!");
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            player.sendMessage("§cThis item has no metadata!");
            return false;
        }

        String hash = meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (hash == null) {
            player.sendMessage("§cThis item has no hash assigned!");
        } else {
            player.sendMessage("§aHash of " + item.getType().name() + ": " + hash);
        }
        return true;
    }

    /**
     * Precedence is: null or air gives 1, enchanted items or tipped arrows carrying meta give 1,
     * then the config map, then the built-in table, then the material default; for example
     * ENDER_PEARL with no config entry gives 16 and STONE falls through to its default.
     */
    public int getMaxStackSize(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return 1;
        }
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            // The tipped-arrow test sits inside the hasItemMeta branch, so a tipped arrow without
            // meta goes on to the config and table lookups.
            if (meta.hasEnchants() || item.getType() == Material.TIPPED_ARROW) {
                return 1;
            }
        }
        // A config entry wins over the built-in table, so it can raise or lower the value set in
        // initializeCustomStackSizes.
        Integer configStackSize = configManager.getCustomStackSizesConfig().get(item.getType());
        if (configStackSize != null) {
            return configStackSize;
        }
        return customStackSizes.getOrDefault(item.getType(), item.getType().getMaxStackSize());
    }

    /**
     * An item counts as unique if its material is in the custom-items list, it has a display name,
     * lore or enchantments, or its resolved stack limit is 1; null or air is never unique.
     */
    public boolean isUniqueItem(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return configManager.getCustomItems().contains(item.getType().name()) ||
                (meta != null && (meta.hasDisplayName() || meta.hasLore() || meta.hasEnchants())) ||
                getMaxStackSize(item) == 1;
    }

    /**
     * Leaves the item untouched for whitelisted players, for null, air or blacklisted items, for
     * items without meta, and for items already carrying a hash, so an existing hash is never
     * replaced here.
     */
    public void assignMD5ToItem(Player player, ItemStack item) {
        if (configManager.getWhitelistedPlayers().contains(player.getUniqueId())) {
            if (configManager.isDebugEnabled()) {
                plugin.getLogger().info("Skipping hash assignment for whitelisted player " + player.getName());
            }
            return;
        }

        if (item == null || item.getType().isAir() || configManager.getBlacklistedItems().contains(item.getType())) {
            if (configManager.isDebugEnabled()) {
                plugin.getLogger().info("Skipping hash assignment for " + player.getName() + ": Item is null, air, or blacklisted");
            }
            return;
        }

        ItemMeta meta = item.getItemMeta();
        // Returning on an existing tag is what lets the periodic scan call this repeatedly without
        // re-hashing items.
        if (meta == null || meta.getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
            return;
        }

        // The amount is part of the input, but the random nonce inside calculateHash means the
        // result can't be recomputed from these values.
        String hash = calculateHash(player.getName(), item.getType().name(), System.currentTimeMillis(), item.getAmount());
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, hash);
        // Written back because the meta is a copy; the map entry is added only after the tag is on
        // the item.
        item.setItemMeta(meta);
        globalMD5Map.put(hash, player.getUniqueId());
        if (configManager.isDebugEnabled()) {
            plugin.getLogger().info("Assigned hash " + hash + " to " + item.getType().name() + " for " + player.getName());
        }
    }

    /**
     * Concatenates the four values and a fresh random UUID with no separators, then returns the
     * murmur3_128 digest as a hex string; for example "Steve", "STONE", 1000 and 64 hash the text
     * "SteveSTONE100064" plus the nonce, so two calls with identical arguments still differ.
     */
    public String calculateHash(String playerName, String itemTypeName, long creationTime, int stackSize) {
        String dynamicNonce = UUID.randomUUID().toString();
        return Hashing.murmur3_128().hashString(
                playerName + itemTypeName + creationTime + stackSize + dynamicNonce,
                StandardCharsets.UTF_8
        ).toString();
    }

    /**
     * Meant to be run repeatedly; each pass handles every online player whose own interval has
     * elapsed.
     */
    public void checkForUnhashedItems() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (configManager.getWhitelistedPlayers().contains(player.getUniqueId())) {
                if (configManager.isDebugEnabled()) {
                    plugin.getLogger().info("Skipping unhashed item check for whitelisted player " + player.getName());
                }
                continue;
            }

            long lastCheck = lastPurchaseCheck.getOrDefault(player.getUniqueId(), 0L);
            // Ticks are converted at 50 ms each; with an interval of 100 ticks the gap is 5000 ms,
            // so a player last checked 3000 ms ago is skipped this pass.
            if (System.currentTimeMillis() - lastCheck < configManager.getUnhashedCheckIntervalTicks() * 50L) {
                continue;
            }
            PlayerInventory inventory = player.getInventory();
            // Unhashed stacks are grouped by material so each group can be merged into hashed
            // stacks of that material.
            Map<Material, List<ItemStack>> itemsToStack = new HashMap<>();

            // Collect unhashed items
            for (ItemStack item : inventory.getContents()) {
                // Blacklisted materials are never collected, so they are neither hashed nor merged
                // here.
                if (item == null || item.getType().isAir() || configManager.getBlacklistedItems().contains(item.getType())) {
                    continue;
                }
                ItemMeta meta = item.getItemMeta();
                if (meta == null || meta.getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
                    continue;
                }
                // Collect all unhashed items of the same material for stacking
                itemsToStack.computeIfAbsent(item.getType(), k -> new ArrayList<>()).add(item);
            }

            // Process stacking for each material type
            for (Map.Entry<Material, List<ItemStack>> entry : itemsToStack.entrySet()) {
                Material type = entry.getKey();
                List<ItemStack> unhashedItems = entry.getValue();
                // Each unhashed stack is either hashed alone because it is unique, merged into one
                // hashed stack, or hashed alone because nothing had room.
                for (ItemStack unhashedItem : unhashedItems) {
                    // Check if item qualifies as unique (custom item, display name, lore, enchantments, or non-stackable)
                    if (isUniqueItem(unhashedItem)) {
                        // assignMD5ToItem repeats the whitelist, blacklist and existing-tag
                        // checks, so this call only tags the stack.
                        assignMD5ToItem(player, unhashedItem);
                        if (configManager.isDebugEnabled()) {
                            plugin.getLogger().info("Assigned new hash to unique unhashed item " + type.name() + " for " + player.getName());
                        }
                        continue;
                    }

                    // Attempt to stack with existing hashed items
                    for (ItemStack existingItem : inventory.getContents()) {
                        // Only same-material, non-blacklisted, non-unique stacks are merge
                        // targets; the unhashed stack itself never qualifies because the next
                        // check requires an existing hash.
                        if (existingItem == null || existingItem.getType() != type ||
                                configManager.getBlacklistedItems().contains(existingItem.getType()) ||
                                isUniqueItem(existingItem)) {
                            continue;
                        }
                        ItemMeta existingMeta = existingItem.getItemMeta();
                        if (existingMeta == null || !existingMeta.getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
                            continue;
                        }
                        // The target's limit is used, which matches the unhashed stack's because
                        // both share a material and neither is unique.
                        int maxStackSize = getMaxStackSize(existingItem);
                        int newAmount = existingItem.getAmount() + unhashedItem.getAmount();
                        // Example: a hashed stack of 40 and an unhashed 20 with limit 64 give 60
                        // and merge; 50 plus 20 gives 70, so the loop moves on to the next hashed
                        // stack.
                        if (newAmount <= maxStackSize) {
                            // Update hash for existing item
                            String oldHash = existingMeta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
                            // The old hash stops pointing at anyone because the merged stack is
                            // about to get a new one.
                            globalMD5Map.remove(oldHash);
                            // The new hash covers the merged amount and is issued for the player
                            // being scanned.
                            String hash = calculateHash(player.getName(), existingItem.getType().name(), System.currentTimeMillis(), newAmount);
                            existingMeta.getPersistentDataContainer().set(key, PersistentDataType.STRING, hash);
                            existingItem.setItemMeta(existingMeta);
                            // The amount is set after the meta write so the stack keeps both the
                            // new tag and the merged count.
                            existingItem.setAmount(newAmount);
                            globalMD5Map.put(hash, player.getUniqueId());
                            // Remove the unhashed item from inventory; emptied first, so the
                            // removal takes this stack alone and the check below sees it merged
                            unhashedItem.setAmount(0);
                            inventory.remove(unhashedItem);
                            if (configManager.isDebugEnabled()) {
                                plugin.getLogger().info("Stacked unhashed item " + type.name() + " (crafting/shop) for " + player.getName() + ", new hash: " + hash);
                            }
                            // Merging stops at the first stack that had room, so an unhashed stack
                            // never goes into more than one target.
                            break;
                        }
                    }
                    // If the unhashed item still has an amount, assign it a new hash
                    if (unhashedItem.getAmount() > 0) {
                        assignMD5ToItem(player, unhashedItem);
                        if (configManager.isDebugEnabled()) {
                            plugin.getLogger().info("Assigned new hash to unstacked item " + type.name() + " (crafting/shop) for " + player.getName());
                        }
                    }
                }
            }

            // Recorded only for players who were actually scanned; whitelisted and throttled
            // players keep their previous timestamp.
            lastPurchaseCheck.put(player.getUniqueId(), System.currentTimeMillis());
        }
    }
}
