/*
 * Holds the plugin's settings and its two data files. saveDefaultConfig runs first: it replaces a
 * config.yml whose config-version differs from CONFIG_VERSION and fills in two keys if they are
 * missing. loadConfigValues then parses the plugin's config into material and UUID sets, tick
 * intervals and flags, which the listener reads through the getters. setupBansFile and
 * setupDupeLogFile must run before any save or flush, because saveBansFile, saveDupeLogFile and
 * flushPendingDupeLogs use the File and YamlConfiguration fields those two methods create.
 * Detection records are queued in a synchronized list by other code and written to dupe_log.yml by
 * flushPendingDupeLogs.
 */
package org.lordavo.blocksigningplugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {
    private final JavaPlugin plugin;
    /**
     * EnumSet-backed sets that loadConfigValues clears and refills. The getters return these same
     * instances, so callers holding a reference see each reload's contents.
     */
    private final Set<Material> blacklistedItems = EnumSet.noneOf(Material.class);
    private final Set<Material> excludedFromDupeScans = EnumSet.noneOf(Material.class);
    private final Set<Material> onlyScanItems = EnumSet.noneOf(Material.class);
    /**
     * Player UUIDs skipped by the cross-inventory scan. Entries that UUID.fromString rejects are
     * logged and dropped.
     */
    private final Set<UUID> whitelist = new HashSet<>();
    /**
     * Stored in server ticks, converted from seconds at 20 ticks per second by loadConfigValues.
     */
    private long scanIntervalTicks;
    private long crossScanIntervalTicks;
    private long unhashedCheckIntervalTicks;
    private boolean autoBanEnabled;
    private boolean debugEnabled;
    private boolean onlyScanEnabled;
    private boolean publicDupeMessages;
    private File bansFile;
    private File dupeLogFile;
    private YamlConfiguration bansConfig;
    private YamlConfiguration dupeLogConfig;
    /**
     * Queue of detection records with the keys timestamp, player, item, amount and hash. The
     * listener fills it and flushPendingDupeLogs drains it, and both sides lock on the list itself
     * so an add cannot interleave with the iterate-and-clear.
     */
    private final List<Map<String, Object>> pendingDupeLogs = Collections.synchronizedList(new ArrayList<>());

    // Define a constant for the config version
    private static final String CONFIG_VERSION = "2.0";

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Any mismatch in config-version, including a missing key read as "0.0", deletes the whole
     * file so that the bundled resource replaces it. Settings edited in the older file are not
     * carried over. If the delete fails, the old file stays in place and is still amended below.
     */
    public void saveDefaultConfig() {
        // Ensure the plugin data folder exists
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        File configFile = new File(plugin.getDataFolder(), "config.yml");

        // Check if the existing config is outdated
        if (configFile.exists()) {
            // Read straight from disk, separately from plugin.getConfig(), only to compare the
            // version.
            YamlConfiguration existingConfig = YamlConfiguration.loadConfiguration(configFile);
            String existingVersion = existingConfig.getString("config-version", "0.0");
            if (!CONFIG_VERSION.equals(existingVersion)) {
                plugin.getLogger().warning("Outdated config.yml version (" + existingVersion + ") detected. Replacing with version " + CONFIG_VERSION);
                if (configFile.delete()) {
                    plugin.getLogger().info("Deleted outdated config.yml");
                } else {
                    plugin.getLogger().severe("Failed to delete outdated config.yml");
                }
            }
        }

        // Save the default config if it doesn't exist or was deleted
        if (!configFile.exists()) {
            // The false argument means an existing file is not overwritten. At this point the call
            // is reached only when the file is absent.
            plugin.saveResource("config.yml", false);
            plugin.getLogger().info("Created new config.yml with version " + CONFIG_VERSION);
        }

        // Adds keys the file may lack. onlyscan is defaulted only together with onlyscan-enabled,
        // so a file that sets the flag but has no list gets no list.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        if (!config.isSet("onlyscan-enabled")) {
            config.set("onlyscan-enabled", false);
            config.set("onlyscan", Arrays.asList("DIAMOND", "NETHERITE_INGOT"));
        }
        if (!config.isSet("public-dupe-messages")) {
            config.set("public-dupe-messages", true);
        }
        try {
            // The file is written back even when neither key was added.
            config.save(configFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save updated config.yml", e);
        }
    }

    /**
     * Each set is cleared first, so a reload replaces entries rather than merging them. Names are
     * upper-cased before Material.valueOf, so "diamond" and "DIAMOND" give the same material.
     * Unknown names throw IllegalArgumentException, which is logged per entry without stopping the
     * load.
     */
    public void loadConfigValues() {
        blacklistedItems.clear();
        for (String item : plugin.getConfig().getStringList("blacklisted-items")) {
            try {
                blacklistedItems.add(Material.valueOf(item.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid material in blacklisted-items: " + item);
            }
        }
        excludedFromDupeScans.clear();
        for (String item : plugin.getConfig().getStringList("excluded-from-dupe-scans")) {
            try {
                excludedFromDupeScans.add(Material.valueOf(item.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid material in excluded-from-dupe-scans: " + item);
            }
        }
        onlyScanItems.clear();
        for (String item : plugin.getConfig().getStringList("onlyscan")) {
            try {
                onlyScanItems.add(Material.valueOf(item.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid material in onlyscan: " + item);
            }
        }
        whitelist.clear();
        for (String uuid : plugin.getConfig().getStringList("whitelist")) {
            try {
                whitelist.add(UUID.fromString(uuid));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid UUID in whitelist: " + uuid);
            }
        }
        // Seconds multiplied by 20L gives ticks; for example, the default 5 becomes 100 and the
        // cross-scan default 30 becomes 600. The long literal makes the multiplication happen in
        // long arithmetic.
        scanIntervalTicks = plugin.getConfig().getInt("scan-interval-seconds", 5) * 20L;
        crossScanIntervalTicks = plugin.getConfig().getInt("cross-inventory-scan-interval-seconds", 30) * 20L;
        unhashedCheckIntervalTicks = plugin.getConfig().getInt("unhashed-check-interval-seconds", 1) * 20L;
        autoBanEnabled = plugin.getConfig().getBoolean("auto-ban-enabled", false);
        debugEnabled = plugin.getConfig().getBoolean("debug", false);
        onlyScanEnabled = plugin.getConfig().getBoolean("onlyscan-enabled", false);
        // The fallback of true matches the default that saveDefaultConfig writes.
        publicDupeMessages = plugin.getConfig().getBoolean("public-dupe-messages", true);
    }

    /**
     * A failure to create the file is logged, not thrown, and the method goes on to load from the
     * same path.
     */
    public void setupBansFile() {
        bansFile = new File(plugin.getDataFolder(), "bans.yml");
        if (!bansFile.exists()) {
            try {
                bansFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create bans.yml", e);
            }
        }
        bansConfig = YamlConfiguration.loadConfiguration(bansFile);
    }

    public void setupDupeLogFile() {
        dupeLogFile = new File(plugin.getDataFolder(), "dupe_log.yml");
        if (!dupeLogFile.exists()) {
            try {
                dupeLogFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create dupe_log.yml", e);
            }
        }
        dupeLogConfig = YamlConfiguration.loadConfiguration(dupeLogFile);
    }

    /**
     * When the plugin is disabled, the save runs on the caller's thread, because Bukkit's
     * scheduler rejects tasks from a disabled plugin. Otherwise the write goes to an async task,
     * off the main thread.
     */
    public void saveBansFile() {
        Runnable saveTask = () -> {
            try {
                bansConfig.save(bansFile);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save bans.yml", e);
            }
        };
        if (!plugin.isEnabled()) {
            saveTask.run();
        } else {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, saveTask);
        }
    }

    /**
     * The caller chooses the thread. flushPendingDupeLogs passes true while the plugin is
     * disabled, for the same scheduler reason as in saveBansFile.
     */
    public void saveDupeLogFile(boolean synchronous) {
        Runnable saveTask = () -> {
            try {
                dupeLogConfig.save(dupeLogFile);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save dupe_log.yml", e);
            }
        };
        if (synchronous) {
            saveTask.run();
        } else {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, saveTask);
        }
    }

    /**
     * Entries are keyed by their minute-resolution timestamp; a later detection in a minute already
     * logged gets a numbered path, so none overwrites another. The queue is cleared before the
     * save is started, so entries that fail to save are not retried.
     */
    public void flushPendingDupeLogs() {
        // Holding the list's lock while copying into dupeLogConfig and clearing means a record
        // added by logDupeDetection during the flush waits for the lock instead of being lost by
        // clear().
        synchronized (pendingDupeLogs) {
            if (pendingDupeLogs.isEmpty()) return;
            for (Map<String, Object> log : pendingDupeLogs) {
                String timestamp = (String) log.get("timestamp");
                String path = "detections." + timestamp;
                // If detections.T is already set for timestamp T, the next record goes to
                // "detections.T (2)", then "(3)", and so on. The timestamp format contains no
                // dots, so it stays a single key under detections.
                for (int n = 2; dupeLogConfig.isSet(path); n++) {
                    path = "detections." + timestamp + " (" + n + ")";
                }
                dupeLogConfig.set(path + ".player", log.get("player"));
                dupeLogConfig.set(path + ".item", log.get("item"));
                dupeLogConfig.set(path + ".amount", log.get("amount"));
                dupeLogConfig.set(path + ".hash", log.get("hash"));
            }
            pendingDupeLogs.clear();
            // The write is asynchronous while the plugin is enabled and synchronous during
            // shutdown.
            saveDupeLogFile(!plugin.isEnabled());
        }
    }

    /**
     * These getters return the live collections, not copies, so a caller's changes alter this
     * manager's state until the next loadConfigValues.
     */
    public Set<Material> getBlacklistedItems() { return blacklistedItems; }
    public Set<Material> getExcludedFromDupeScans() { return excludedFromDupeScans; }
    public Set<Material> getOnlyScanItems() { return onlyScanItems; }
    public Set<UUID> getWhitelist() { return whitelist; }
    public long getScanIntervalTicks() { return scanIntervalTicks; }
    public long getCrossScanIntervalTicks() { return crossScanIntervalTicks; }
    public long getUnhashedCheckIntervalTicks() { return unhashedCheckIntervalTicks; }
    public boolean isAutoBanEnabled() { return autoBanEnabled; }
    public boolean isDebugEnabled() { return debugEnabled; }
    public boolean isOnlyScanEnabled() { return onlyScanEnabled; }
    public boolean isPublicDupeMessages() { return publicDupeMessages; }
    /** The lang/ file to load, such as en_US for lang/en_US.yml. */
    public String getLanguageCode() { return plugin.getConfig().getString("language", "en_US"); }
    /**
     * These are null until setupBansFile and setupDupeLogFile have run.
     */
    public YamlConfiguration getBansConfig() { return bansConfig; }
    public YamlConfiguration getDupeLogConfig() { return dupeLogConfig; }
    public List<Map<String, Object>> getPendingDupeLogs() { return pendingDupeLogs; }
}
