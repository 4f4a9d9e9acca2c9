/*
 * Buffers duplicate-item detections in a list supplied by the caller and later writes them to
 * dupe_log.yml. A detection only builds a small map of timestamp, player, item, amount and hash
 * and appends it to the list. A flush turns every buffered entry into a section under detections,
 * empties the list and saves the file once. The caller must pass the same list to both methods,
 * because the buffer lives outside this class.
 */
package org.lordavo.blocksigningplugin.config;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class DupeLogConfig {
    private final JavaPlugin plugin;
    private final File dupeLogFile;
    private final YamlConfiguration dupeLogConfig;

    public DupeLogConfig(JavaPlugin plugin) {
        this.plugin = plugin;
        this.dupeLogFile = new File(plugin.getDataFolder(), "dupe_log.yml");
        this.dupeLogConfig = YamlConfiguration.loadConfiguration(dupeLogFile);
        setupDupeLogFile();
    }

    private void setupDupeLogFile() {
        if (!dupeLogFile.exists()) {
            try {
                dupeLogFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create dupe_log.yml", e);
            }
        }
    }

    public void logDupeDetection(Player player, ItemStack item, String hash, List<Map<String, Object>> pendingDupeLogs) {
        // The timestamp has minute resolution on a 12-hour clock with AM/PM, so several detections
        // within one minute share the same text; the flush resolves the clash.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy - h:mma");
        String formattedTimestamp = dateFormat.format(new Date());
        Map<String, Object> log = new HashMap<>();
        log.put("timestamp", formattedTimestamp);
        log.put("player", player.getName());
        log.put("item", item.getType().name());
        log.put("amount", item.getAmount());
        log.put("hash", hash);
        // Locking on the list itself uses the same monitor as a synchronized list wrapper, so adds
        // and the flush's iteration and clearing cannot interleave.
        synchronized (pendingDupeLogs) {
            pendingDupeLogs.add(log);
        }
    }

    public void flushPendingDupeLogs(List<Map<String, Object>> pendingDupeLogs) {
        synchronized (pendingDupeLogs) {
            // An empty buffer returns early, which also skips rewriting the file.
            if (pendingDupeLogs.isEmpty()) return;
            for (Map<String, Object> log : pendingDupeLogs) {
                String timestamp = (String) log.get("timestamp");
                // The path is keyed by the minute timestamp; a later detection in a minute already
                // logged gets a numbered path, so none overwrites another.
                String path = "detections." + timestamp;
                for (int n = 2; dupeLogConfig.isSet(path); n++) {
                    path = "detections." + timestamp + " (" + n + ")";
                }
                dupeLogConfig.set(path + ".player", log.get("player"));
                dupeLogConfig.set(path + ".item", log.get("item"));
                dupeLogConfig.set(path + ".amount", log.get("amount"));
                dupeLogConfig.set(path + ".hash", log.get("hash"));
            }
            // The buffer is cleared before saving, so if the save fails the entries remain only in
            // the in-memory configuration until the next successful save writes them.
            pendingDupeLogs.clear();
            saveDupeLogFile();
        }
    }

    private void saveDupeLogFile() {
        try {
            dupeLogConfig.save(dupeLogFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save dupe_log.yml", e);
        }
    }
}
