/*
 * Keeps a YAML record of bans in the plugin's data folder and applies each ban on the server. A
 * ban is stored under the player's UUID with name, reason and time, saved to disk, added to the
 * server's name ban list, and followed by a kick.
 */
package org.lordavo.blocksigningplugin.config;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;

import org.bukkit.BanList;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class BansConfig {
    private final JavaPlugin plugin;
    private final File bansFile;
    private final YamlConfiguration bansConfig;

    public BansConfig(JavaPlugin plugin) {
        this.plugin = plugin;
        this.bansFile = new File(plugin.getDataFolder(), "bans.yml");
        // The file is loaded before it is created; on a first start the missing file loads as an
        // empty configuration, and the empty file is then created for later saves.
        this.bansConfig = YamlConfiguration.loadConfiguration(bansFile);
        setupBansFile();
    }

    private void setupBansFile() {
        if (!bansFile.exists()) {
            try {
                bansFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create bans.yml", e);
            }
        }
    }

    public void banPlayer(Player player, String reason) {
        // Every step runs as a task scheduled on the server's main thread, so this method returns
        // before the ban takes effect and may be called from another thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            bansConfig.set(player.getUniqueId() + ".name", player.getName());
            bansConfig.set(player.getUniqueId() + ".reason", reason);
            bansConfig.set(player.getUniqueId() + ".timestamp", System.currentTimeMillis());
            saveBansFile();

            // A null expiry date makes the name ban permanent.
            plugin.getServer().getBanList(BanList.Type.NAME).addBan(
                player.getName(), reason, (Date) null, "BlockSigningPlugin"
            );
            player.kickPlayer("§cYou have been banned for: " + reason);
        });
    }

    public void saveBansFile() {
        try {
            bansConfig.save(bansFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save bans.yml", e);
        }
    }
}
