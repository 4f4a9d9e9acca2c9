package org.lordavo.blocksigningplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class BanManager {

    private final BlockSigningPlugin plugin;
    private final ConfigManager configManager;

    // List to store pending duplication detection logs
    private final List<Map<String, Object>> pendingDupeLogs = Collections.synchronizedList(new ArrayList<>());

    public BanManager(BlockSigningPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    /**
     * Bans a player and records the reason in the bans config, if auto-ban is enabled.
     *
     * @param player The player to ban.
     * @param reason The reason for the ban.
     */
    public void banPlayer(Player player, String reason) {
        // When auto-ban is disabled, nothing is recorded, banned or kicked.
        if (configManager.isAutoBanEnabled()) {
            UUID playerUUID = player.getUniqueId();
            configManager.getBansConfig().set(playerUUID + ".name", player.getName());
            configManager.getBansConfig().set(playerUUID + ".reason", reason);
            configManager.getBansConfig().set(playerUUID + ".timestamp", System.currentTimeMillis());
            configManager.saveBansFile();

            // Use Bukkit's BanList to handle the ban
            plugin.getServer().getBanList(BanList.Type.NAME).addBan(player.getName(), reason, (Date) null, "BlockSigningPlugin");
            // The kick is scheduled with the Bukkit scheduler rather than called directly, so it
            // runs on the main server thread even when a ban is issued from elsewhere.
            plugin.getServer().getScheduler().runTask(plugin, () -> player.kickPlayer("§cYou have been banned for: " + reason));
        }
    }

    /**
     * Logs a duplication detection event to the buffer.
     *
     * @param player The player who attempted the duplication.
     * @param item   The item that was duplicated.
     * @param hash   The hash of the duplicated item.
     */
    public void logDupeDetection(Player player, ItemStack item, String hash) {
        // Use the format "MM/dd/yy - h:mma" for timestamps
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy - h:mma");
        String formattedTimestamp = dateFormat.format(new Date(System.currentTimeMillis()));

        Map<String, Object> log = new HashMap<>();
        log.put("timestamp", formattedTimestamp);
        log.put("player", player.getName());
        log.put("item", item.getType().name());
        log.put("amount", item.getAmount());
        log.put("hash", hash);

        // The list is synchronized per call, but locking it here keeps each add from interleaving
        // with a flush that is iterating over the buffer.
        synchronized (pendingDupeLogs) {
            pendingDupeLogs.add(log);
        }
    }


    /**
     * Writes the buffered duplication detection events to the dupe log config in a batch.
     */
    public void flushPendingDupeLogs() {
        // The lock is held through the write loop, clear and save. Logs added during a flush wait,
        // so none can be cleared before they are written.
        synchronized (pendingDupeLogs) {
            // An empty buffer returns early, so the file is not rewritten.
            if (pendingDupeLogs.isEmpty()) return; // Nothing to process

            // Process each log and write it to the file
            for (Map<String, Object> log : pendingDupeLogs) {
                String timestamp = (String) log.get("timestamp");
                // Entries are keyed by the formatted timestamp, which has minute resolution. A later
                // log in a minute already logged gets a numbered path, so none overwrites another.
                String path = "detections." + timestamp;
                for (int n = 2; configManager.getDupeLogConfig().isSet(path); n++) {
                    path = "detections." + timestamp + " (" + n + ")";
                }

                configManager.getDupeLogConfig().set(path + ".player", log.get("player"));
                configManager.getDupeLogConfig().set(path + ".item", log.get("item"));
                configManager.getDupeLogConfig().set(path + ".amount", log.get("amount"));
                configManager.getDupeLogConfig().set(path + ".hash", log.get("hash"));
            }

            // Clear the buffer and save the file
            pendingDupeLogs.clear();
            configManager.saveDupeLogFile(!plugin.isEnabled());
        }
    }


}
