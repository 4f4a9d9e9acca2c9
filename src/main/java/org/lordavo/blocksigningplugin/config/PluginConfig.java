/*
 * Holds the plugin's settings and shared runtime state, read from config.yml and passed to
 * commands and scanners. loadConfig must run before the interval, ban and debug values mean
 * anything, since until then they are zero or false. The class owns the ban record and the dupe
 * log and forwards calls to them, including the buffer of pending detections that the dupe log
 * fills and flushes. The scan methods go through the online players and hand each one, together
 * with this object, to ItemUtil.
 */
package org.lordavo.blocksigningplugin.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.lordavo.blocksigningplugin.utils.ItemUtil;
import org.lordavo.blocksigningplugin.utils.StackSizeManager;

public class PluginConfig {
    private final JavaPlugin plugin;
    private final NamespacedKey key;
    /**
     * An EnumSet keeps material membership checks compact and fast.
     */
    private final Set<Material> blacklistedItems = EnumSet.noneOf(Material.class);
    private final Set<String> customItems = new HashSet<>();
    /**
     * Maps each hash to the UUID of its recorded owner; as a concurrent map it can be read and
     * written from different threads without an external lock.
     */
    private final Map<String, UUID> globalMD5Map = new ConcurrentHashMap<>();
    /**
     * A synchronized wrapper whose own monitor the dupe log also locks while it iterates and
     * clears the buffer.
     */
    private final List<Map<String, Object>> pendingDupeLogs = Collections.synchronizedList(new ArrayList<>());
    private final Map<UUID, Long> lastPurchaseCheck = new ConcurrentHashMap<>();
    private final StackSizeManager stackSizeManager = new StackSizeManager();
    private long scanIntervalTicks;
    private long crossScanIntervalTicks;
    private long unhashedCheckIntervalTicks;
    private boolean autoBanEnabled;
    private boolean debugEnabled;
    private final BansConfig bansConfig;
    private final DupeLogConfig dupeLogConfig;

    private static final String CONFIG_VERSION = "2.0";

    public PluginConfig(JavaPlugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "hash");
        this.bansConfig = new BansConfig(plugin);
        this.dupeLogConfig = new DupeLogConfig(plugin);
    }

    public void loadConfig() {
        // Copies the bundled config.yml into the data folder only when none exists, so the file
        // read next is present.
        plugin.saveDefaultConfig();
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);

        // A missing config-version reads as the default and therefore counts as outdated. The file
        // is then replaced with the bundled one, which discards the administrator's edits. If the
        // delete fails, the old file goes on being used.
        if (!CONFIG_VERSION.equals(config.getString("config-version", "0.0"))) {
            plugin.getLogger().warning("Outdated config.yml detected. Replacing with version " + CONFIG_VERSION);
            if (configFile.delete()) {
                plugin.saveResource("config.yml", false);
                config = YamlConfiguration.loadConfiguration(configFile);
            }
        }

        blacklistedItems.clear();
        for (String item : config.getStringList("blacklisted-items")) {
            try {
                // Names are upper-cased before lookup, so diamond matches DIAMOND; names that are
                // not materials are logged and skipped.
                blacklistedItems.add(Material.valueOf(item.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid material in blacklisted-items: " + item);
            }
        }

        customItems.clear();
        // Unlike the blacklist, custom item names are taken as written, with no case folding or
        // validation.
        customItems.addAll(config.getStringList("custom-items"));

        // Seconds are converted to server ticks at 20 per second, so the default of 5 seconds
        // becomes 100 ticks.
        scanIntervalTicks = config.getInt("scan-interval-seconds", 5) * 20L;
        crossScanIntervalTicks = config.getInt("cross-inventory-scan-interval-seconds", 30) * 20L;
        unhashedCheckIntervalTicks = config.getInt("unhashed-check-interval-seconds", 1) * 20L; // 1 second default
        autoBanEnabled = config.getBoolean("auto-ban-enabled", false);
        debugEnabled = config.getBoolean("debug", false);
    }

    public NamespacedKey getKey() {
        return key;
    }

    public Set<Material> getBlacklistedItems() {
        return blacklistedItems;
    }

    public Set<String> getCustomItems() {
        return customItems;
    }

    public Map<String, UUID> getGlobalMD5Map() {
        return globalMD5Map;
    }

    public Map<UUID, Long> getLastPurchaseCheck() {
        return lastPurchaseCheck;
    }

    public long getScanIntervalTicks() {
        return scanIntervalTicks;
    }

    public long getCrossScanIntervalTicks() {
        return crossScanIntervalTicks;
    }

    public long getUnhashedCheckIntervalTicks() {
        return unhashedCheckIntervalTicks;
    }

    public boolean isAutoBanEnabled() {
        return autoBanEnabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public StackSizeManager getStackSizeManager() {
        return stackSizeManager;
    }

    public void saveConfig() {
        // Writes through the plugin's own cached configuration rather than the one read in
        // loadConfig, and updates only the custom-items list before saving.
        plugin.getConfig().set("custom-items", new ArrayList<>(customItems));
        plugin.saveConfig();
    }

    public void scanForDuplicates() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            ItemUtil.scanInventoryForDuplicates(player, this, plugin);
        }
    }

    public void scanForCrossInventoryDuplicates() {
        ItemUtil.scanForCrossInventoryDuplicates(plugin.getServer().getOnlinePlayers(), this, plugin);
    }

    public void checkForUnhashedItems() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            ItemUtil.checkAndHashUnhashedItems(player, this, plugin);
        }
    }

    public void flushPendingDupeLogs() {
        dupeLogConfig.flushPendingDupeLogs(pendingDupeLogs);
    }

    public void saveBansFile() {
        bansConfig.saveBansFile();
    }

    public void logDupeDetection(Player player, ItemStack item, String hash) {
        dupeLogConfig.logDupeDetection(player, item, hash, pendingDupeLogs);
    }

    public void banPlayer(Player player, String reason) {
        // With auto-ban off this does nothing, so callers can request a ban without checking the
        // setting themselves.
        if (autoBanEnabled) {
            bansConfig.banPlayer(player, reason);
        }
    }
}
