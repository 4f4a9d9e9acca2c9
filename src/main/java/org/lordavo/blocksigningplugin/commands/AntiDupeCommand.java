/*
 * Handles a player command with three subcommands that act on the item in the main hand: adding
 * its material name to the configured custom-items set and saving it, writing a hash string into
 * its persistent data under the config's key, and showing that stored hash. Each subcommand checks
 * its own permission before it runs. Every path returns true, so the command framework never
 * prints its own usage text. A hash written here is also recorded in the config's shared
 * hash-to-player map, so code reading that map treats the player who ran the command as its owner.
 */
package org.lordavo.blocksigningplugin.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.lordavo.blocksigningplugin.config.PluginConfig;
import org.lordavo.blocksigningplugin.utils.HashUtil;

public class AntiDupeCommand implements CommandExecutor {
    private final JavaPlugin plugin;
    private final PluginConfig config;

    public AntiDupeCommand(JavaPlugin plugin, PluginConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are rejected because every subcommand reads the sender's own
        // inventory.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        if (args.length == 0) {
            player.sendMessage("§cUsage: /antidupe [addcustom|modifyhash [custom-hash]|viewhash]");
            return true;
        }

        // Subcommand matching ignores case, so ADDCUSTOM and addcustom both work; any other word
        // falls through to the usage message.
        switch (args[0].toLowerCase()) {
            case "addcustom":
                if (!player.hasPermission("antidupe.addcustom")) {
                    player.sendMessage("§cYou don't have permission to use this command!");
                    return true;
                }
                return addCustomItem(player);
            case "modifyhash":
                if (!player.hasPermission("antidupe.modifyhash")) {
                    player.sendMessage("§cYou don't have permission to use this command!");
                    return true;
                }
                // Only the second argument is used as a custom hash; any arguments after it are
                // ignored.
                String customHash = args.length > 1 ? args[1] : null;
                return modifyItemHash(player, customHash);
            case "viewhash":
                if (!player.hasPermission("antidupe.viewhash")) {
                    player.sendMessage("§cYou don't have permission to use this command!");
                    return true;
                }
                return viewItemHash(player);
            default:
                player.sendMessage("§cUsage: /antidupe [addcustom|modifyhash [custom-hash]|viewhash]");
                return true;
        }
    }

    private boolean addCustomItem(Player player) {
        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        if (itemInHand == null || itemInHand.getType().isAir()) {
            player.sendMessage("§cYou must be holding an item to add it as a custom item!");
            return true;
        }

        // Custom items are stored by material name, for example DIAMOND_SWORD, so one entry covers
        // every stack of that material whatever its display name or metadata.
        String itemName = itemInHand.getType().name();
        if (config.getCustomItems().contains(itemName)) {
            player.sendMessage("§cThis item is already in the custom items list!");
            return true;
        }

        // The set is changed in memory before it is written out, so the new entry takes effect at
        // once even if saving fails.
        config.getCustomItems().add(itemName);
        config.saveConfig();
        player.sendMessage("§aSuccessfully added " + itemName + " to custom items list!");
        if (config.isDebugEnabled()) {
            plugin.getLogger().info(player.getName() + " added " + itemName + " to custom items list");
        }
        return true;
    }

    private boolean modifyItemHash(Player player, String customHash) {
        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        if (itemInHand == null || itemInHand.getType().isAir()) {
            player.sendMessage("§cYou must be holding an item to modify its hash!");
            return true;
        }

        ItemMeta itemMeta = itemInHand.getItemMeta();
        String newHash;

        // A blank or whitespace-only argument counts as absent and leads to a generated hash; a
        // supplied one is trimmed, so " abc " is stored as abc.
        if (customHash != null && !customHash.trim().isEmpty()) {
            newHash = customHash.trim();
        } else {
            // The generated hash includes the current time in milliseconds, so running the command
            // twice on the same stack gives different hashes.
            newHash = HashUtil.calculateHash(
                player.getName(),
                itemInHand.getType().name(),
                System.currentTimeMillis(),
                itemInHand.getAmount()
            );
        }

        itemMeta.getPersistentDataContainer().set(config.getKey(), PersistentDataType.STRING, newHash);
        // The meta obtained above is a copy, so it has to be set back on the stack for the stored
        // hash to stay on the item.
        itemInHand.setItemMeta(itemMeta);
        // Mapping the hash to this player's UUID makes them its recorded owner; an existing entry
        // for the same hash is replaced.
        config.getGlobalMD5Map().put(newHash, player.getUniqueId());

        player.sendMessage("§aSuccessfully modified hash of " + itemInHand.getType().name() + " to: " + newHash);
        if (config.isDebugEnabled()) {
            plugin.getLogger().info(player.getName() + " modified hash of " + itemInHand.getType().name() + " to: " + newHash);
        }
        return true;
    }

    private boolean viewItemHash(Player player) {
        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        if (itemInHand == null || itemInHand.getType().isAir()) {
            player.sendMessage("§cYou must be holding an item to view its hash!");
            return true;
        }

        ItemMeta itemMeta = itemInHand.getItemMeta();
        if (itemMeta == null) {
            player.sendMessage("§cThis item has no metadata!");
            return true;
        }

        // Items that never got a hash, or that hold a value of another type under this key, read
        // as null here.
        String hash = itemMeta.getPersistentDataContainer().get(config.getKey(), PersistentDataType.STRING);
        if (hash == null) {
            player.sendMessage("§cThis item has no hash assigned!");
        } else {
            player.sendMessage("§aHash of " + itemInHand.getType().name() + ": " + hash);
        }
        return true;
    }
}
