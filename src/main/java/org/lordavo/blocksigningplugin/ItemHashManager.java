/*
 * Stamps items with a random tracking string under a plugin-scoped persistent-data key, then reads
 * and compares those strings. It also supplies the per-material stack limit that InventoryMonitor
 * uses as the allowed total per tag. initializeCustomStackSizes builds the limits from built-in
 * lists of 16 and 1 plus config overrides; until it runs, getMaxStackSize returns 64 for every
 * item. assignMD5ToItem writes a tag made by calculateHash and records it with the stamping
 * player's UUID in a concurrent map.
 */
package org.lordavo.blocksigningplugin;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages item hashing, stack sizes, and related lookups.
 */
public class ItemHashManager {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Key named "hash" and namespaced to the plugin; every read and write of tags uses this one
     * key.
     */
    private final NamespacedKey key;
    /**
     * Maps each material to its limit; materials not in the map fall back to 64.
     */
    private final Map<Material, Integer> customStackSizes = new EnumMap<>(Material.class);
    /**
     * Maps each tag to the UUID of the player who stamped it. It is a concurrent map, so access
     * from several threads needs no extra locking.
     */
    private final Map<String, UUID> globalMD5Map = new ConcurrentHashMap<>();

    public ItemHashManager(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.key = new NamespacedKey(plugin, "hash");
    }

    /**
     * Sets up default and custom stack sizes.
     */
    public void initializeCustomStackSizes() {
        // Clearing first means a rerun drops overrides that were removed from the config.
        customStackSizes.clear();

        // Items that stack to 16 by default
        Material[] stackTo16 = {
                Material.ENDER_PEARL, Material.SNOWBALL, Material.EGG, Material.HONEY_BOTTLE,
                Material.ARMOR_STAND, Material.OAK_SIGN, Material.SPRUCE_SIGN, Material.BIRCH_SIGN,
                Material.JUNGLE_SIGN, Material.ACACIA_SIGN, Material.DARK_OAK_SIGN, Material.MANGROVE_SIGN,
                Material.CHERRY_SIGN, Material.BAMBOO_SIGN, Material.CRIMSON_SIGN, Material.WARPED_SIGN,
                Material.WHITE_BANNER, Material.ORANGE_BANNER, Material.MAGENTA_BANNER, Material.LIGHT_BLUE_BANNER,
                Material.YELLOW_BANNER, Material.LIME_BANNER, Material.PINK_BANNER, Material.GRAY_BANNER,
                Material.LIGHT_GRAY_BANNER, Material.CYAN_BANNER, Material.PURPLE_BANNER, Material.BLUE_BANNER,
                Material.BROWN_BANNER, Material.GREEN_BANNER, Material.RED_BANNER, Material.BLACK_BANNER,
                Material.BUCKET, Material.WRITTEN_BOOK
        };
        for (Material material : stackTo16) {
            customStackSizes.put(material, 16);
        }

        // Unstackable items (stack size 1)
        Material[] unstackableItems = {
                // Tools
                Material.WOODEN_SWORD, Material.STONE_SWORD, Material.IRON_SWORD, Material.GOLDEN_SWORD,
                Material.DIAMOND_SWORD, Material.NETHERITE_SWORD, Material.WOODEN_PICKAXE, Material.STONE_PICKAXE,
                Material.IRON_PICKAXE, Material.GOLDEN_PICKAXE, Material.DIAMOND_PICKAXE, Material.NETHERITE_PICKAXE,
                Material.WOODEN_AXE, Material.STONE_AXE, Material.IRON_AXE, Material.GOLDEN_AXE,
                Material.DIAMOND_AXE, Material.NETHERITE_AXE, Material.WOODEN_SHOVEL, Material.STONE_SHOVEL,
                Material.IRON_SHOVEL, Material.GOLDEN_SHOVEL, Material.DIAMOND_SHOVEL, Material.NETHERITE_SHOVEL,
                Material.WOODEN_HOE, Material.STONE_HOE, Material.IRON_HOE, Material.GOLDEN_HOE,
                Material.DIAMOND_HOE, Material.NETHERITE_HOE,
                // Other unstackables
                Material.FISHING_ROD, Material.BOW, Material.CROSSBOW, Material.TRIDENT, Material.MACE,
                Material.FLINT_AND_STEEL, Material.SHEARS, Material.CARROT_ON_A_STICK, Material.WARPED_FUNGUS_ON_A_STICK,
                Material.SPYGLASS, Material.SPLASH_POTION, Material.LINGERING_POTION, Material.POTION,
                // Armor
                Material.LEATHER_HELMET, Material.CHAINMAIL_HELMET, Material.IRON_HELMET, Material.GOLDEN_HELMET,
                Material.DIAMOND_HELMET, Material.NETHERITE_HELMET, Material.LEATHER_CHESTPLATE, Material.CHAINMAIL_CHESTPLATE,
                Material.IRON_CHESTPLATE, Material.GOLDEN_CHESTPLATE, Material.DIAMOND_CHESTPLATE, Material.NETHERITE_CHESTPLATE,
                Material.LEATHER_LEGGINGS, Material.CHAINMAIL_LEGGINGS, Material.IRON_LEGGINGS, Material.GOLDEN_LEGGINGS,
                Material.DIAMOND_LEGGINGS, Material.NETHERITE_LEGGINGS, Material.LEATHER_BOOTS, Material.CHAINMAIL_BOOTS,
                Material.IRON_BOOTS, Material.GOLDEN_BOOTS, Material.DIAMOND_BOOTS, Material.NETHERITE_BOOTS,
                Material.ELYTRA, Material.TURTLE_HELMET,
                // Storage
                Material.SHULKER_BOX, Material.WHITE_SHULKER_BOX, Material.ORANGE_SHULKER_BOX, Material.MAGENTA_SHULKER_BOX,
                Material.LIGHT_BLUE_SHULKER_BOX, Material.YELLOW_SHULKER_BOX, Material.LIME_SHULKER_BOX, Material.PINK_SHULKER_BOX,
                Material.GRAY_SHULKER_BOX, Material.LIGHT_GRAY_SHULKER_BOX, Material.CYAN_SHULKER_BOX, Material.PURPLE_SHULKER_BOX,
                Material.BLUE_SHULKER_BOX, Material.BROWN_SHULKER_BOX, Material.GREEN_SHULKER_BOX, Material.RED_SHULKER_BOX,
                Material.BLACK_SHULKER_BOX,
                // Others
                Material.SHIELD, Material.TOTEM_OF_UNDYING, Material.WRITABLE_BOOK,
                Material.ENCHANTED_BOOK, Material.BUNDLE, Material.BRUSH, Material.DEBUG_STICK,
                Material.KNOWLEDGE_BOOK, Material.SADDLE,
                Material.LEATHER_HORSE_ARMOR, Material.IRON_HORSE_ARMOR, Material.GOLDEN_HORSE_ARMOR, Material.DIAMOND_HORSE_ARMOR,
                Material.SUSPICIOUS_STEW, Material.OAK_BOAT, Material.SPRUCE_BOAT, Material.BIRCH_BOAT,
                Material.JUNGLE_BOAT, Material.ACACIA_BOAT, Material.DARK_OAK_BOAT, Material.MANGROVE_BOAT, Material.CHERRY_BOAT,
                Material.BAMBOO_RAFT, Material.MINECART, Material.FURNACE_MINECART, Material.CHEST_MINECART, Material.TNT_MINECART,
                Material.HOPPER_MINECART, Material.COMMAND_BLOCK_MINECART
        };
        for (Material material : unstackableItems) {
            customStackSizes.put(material, 1);
        }

        // Load custom overrides from config
        if (plugin.getConfig().isConfigurationSection("custom-stack-sizes")) {
            for (String materialName : plugin.getConfig().getConfigurationSection("custom-stack-sizes").getKeys(false)) {
                try {
                    // Names are upper-cased before lookup, so "ender_pearl" matches ENDER_PEARL.
                    // An unknown name throws IllegalArgumentException, which the catch below turns
                    // into a warning.
                    Material material = Material.valueOf(materialName.toUpperCase());
                    // getInt yields 0 for a value that is not a number, which the check below then
                    // rejects.
                    int stackSize = plugin.getConfig().getInt("custom-stack-sizes." + materialName);
                    if (stackSize > 0) {
                        customStackSizes.put(material, stackSize);
                    } else {
                        plugin.getLogger().warning("Invalid stack size for " + materialName + ": " + stackSize + ". Ignoring.");
                    }
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid material in custom-stack-sizes: " + materialName);
                }
            }
        }
    }

    /**
     * Assigns a tracking hash to an item if it lacks one.
     */
    public void assignMD5ToItem(Player player, ItemStack item) {
        // Applies the same blacklist and only-scan checks as the monitor but not the exclusion
        // list, so excluded materials still get tagged.
        if (item == null || item.getType().isAir() || configManager.getBlacklistedItems().contains(item.getType())) return;

        // Filter: Skip if onlyScan enabled and item not in list
        if (configManager.isOnlyScanEnabled() && !configManager.getOnlyScanItems().contains(item.getType())) return;
        ItemMeta itemMeta = item.getItemMeta();
        // Items without meta, or already tagged, are left alone, so repeat calls never change an
        // existing tag.
        if (itemMeta != null && !itemMeta.getPersistentDataContainer().has(key, PersistentDataType.STRING)) {
            String hash = calculateHash(player.getName(), item.getType().name(), System.currentTimeMillis(), item.getAmount());
            itemMeta.getPersistentDataContainer().set(key, PersistentDataType.STRING, hash);
            // getItemMeta hands out a copy, so setItemMeta is needed to store the tag on the item.
            item.setItemMeta(itemMeta);
            globalMD5Map.put(hash, player.getUniqueId());
        }
    }

    /**
     * Retrieves the tracking hash from an item's metadata.
     */
    public String getMD5(ItemStack item) {
        if (item == null || item.getType().isAir()) return null;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        // Null when the item carries no tag.
        return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /**
     * Checks if an item's hash matches the expected value.
     */
    public boolean verifyItemHash(ItemStack item, String expectedHash) {
        if (item == null || expectedHash == null) return false;
        String currentHash = getMD5(item);
        // False when the item has no tag; otherwise compares the strings exactly.
        return currentHash != null && currentHash.equals(expectedHash);
    }

    /**
     * Computes a Murmur3 hash for item tracking.
     */
    public String calculateHash(String playerName, String itemTypeName, long timestamp, int stackSize) {
        // The random UUID makes two items stamped in the same millisecond, with the same name,
        // type and amount, still get different tags.
        String uniqueId = UUID.randomUUID().toString();  // Unique suffix to prevent collisions

        // A 128-bit Murmur3 hash of the concatenated string, rendered by Guava as 32 lowercase hex
        // characters.
        return Hashing.murmur3_128()
                .hashString(playerName + itemTypeName + timestamp + stackSize + uniqueId, StandardCharsets.UTF_8)
                .toString();
    }


    /**
     * Gets the max stack size for an item.
     */
    public int getMaxStackSize(ItemStack item) {
        // A null or air item gets a limit of 1.
        if (item == null || item.getType().isAir()) return 1;

        return customStackSizes.getOrDefault(item.getType(), 64); // Default to 64
    }

    /**
     * Checks if an item is unique (stack size of 1).
     */
    public boolean isUniqueItem(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;

        // With only the built-in lists loaded, this is true for the listed tools, armor, shulker
        // boxes and the like; a config override of 1 makes any material count as unique.
        return getMaxStackSize(item) == 1;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public Map<String, UUID> getGlobalMD5Map() {
        // Returns the live map, not a copy, so callers can read and change it.
        return globalMD5Map;
    }

    public Map<Material, Integer> getCustomStackSizes() {
        // Returns the live EnumMap; changes made through it alter the limits that later scans use.
        return customStackSizes;
    }
}
