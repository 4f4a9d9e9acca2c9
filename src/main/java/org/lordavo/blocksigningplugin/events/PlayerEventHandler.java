/*
 * Tags players' item stacks when they join and when they pick items up, and folds picked-up stacks
 * into matching stacks they already hold. At join, every inventory slot goes through
 * assignMD5ToItem, which skips empty slots and stacks that are already tagged. At pickup, a unique
 * stack is only tagged. Otherwise the first tagged, non-unique stack of the same material that can
 * hold the whole picked amount takes it under a fresh tag, and the pickup is cancelled. If no
 * stack fits, the picked stack is tagged before it enters the inventory.
 */
package org.lordavo.blocksigningplugin.events;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.lordavo.blocksigningplugin.config.PluginConfig;
import org.lordavo.blocksigningplugin.utils.HashUtil;
import org.lordavo.blocksigningplugin.utils.ItemUtil;

public class PlayerEventHandler implements Listener {
    private final JavaPlugin plugin;
    private final PluginConfig config;

    public PlayerEventHandler(JavaPlugin plugin, PluginConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        for (ItemStack item : player.getInventory().getContents()) {
            // Empty slots come through as null, and assignMD5ToItem returns early on them.
            ItemUtil.assignMD5ToItem(player, item, config, plugin);
        }
    }

    @EventHandler
    public void onPlayerPickupItem(PlayerPickupItemEvent event) {
        Player player = event.getPlayer();
        ItemStack pickedItem = event.getItem().getItemStack();

        if (pickedItem == null || pickedItem.getType().isAir() || config.getBlacklistedItems().contains(pickedItem.getType())) {
            if (config.isDebugEnabled()) {
                plugin.getLogger().info("Skipping pickup for " + player.getName() + ": Item is null, air, or blacklisted");
            }
            return;
        }

        // Unique stacks, such as renamed or enchanted ones, are tagged but never merged.
        if (ItemUtil.isUniqueItem(pickedItem, config)) {
            ItemUtil.assignMD5ToItem(player, pickedItem, config, plugin);
            return;
        }

        // Only the first stack that fits is used; a stack that cannot take the whole picked amount
        // is passed over, not partly filled.
        for (ItemStack existingItem : player.getInventory().getContents()) {
            if (existingItem != null && existingItem.getType() == pickedItem.getType() &&
                    !config.getBlacklistedItems().contains(existingItem.getType()) &&
                    !ItemUtil.isUniqueItem(existingItem, config)) {

                ItemMeta existingMeta = existingItem.getItemMeta();
                if (existingMeta != null && existingMeta.getPersistentDataContainer().has(config.getKey(), PersistentDataType.STRING)) {
                    int maxStackSize = config.getStackSizeManager().getMaxStackSize(existingItem);
                    int totalAmount = existingItem.getAmount() + pickedItem.getAmount();
                    // Example: 30 held and 10 picked up make 40, which fits 64, so the held stack
                    // becomes 40 under a new tag.
                    if (totalAmount <= maxStackSize) {
                        String oldHash = existingMeta.getPersistentDataContainer().get(config.getKey(), PersistentDataType.STRING);
                        config.getGlobalMD5Map().remove(oldHash);

                        String newHash = HashUtil.calculateHash(player.getName(), existingItem.getType().name(), System.currentTimeMillis(), totalAmount);
                        existingMeta.getPersistentDataContainer().set(config.getKey(), PersistentDataType.STRING, newHash);
                        existingItem.setItemMeta(existingMeta);
                        existingItem.setAmount(totalAmount);

                        config.getGlobalMD5Map().put(newHash, player.getUniqueId());
                        // The ground entity is removed and the pickup cancelled, so the amount
                        // added above enters the inventory once and not a second time through the
                        // normal pickup.
                        event.getItem().remove();
                        event.setCancelled(true);

                        if (config.isDebugEnabled()) {
                            plugin.getLogger().info("Stacked picked-up item " + pickedItem.getType().name() + " for " + player.getName() + ", new hash: " + newHash);
                        }
                        return;
                    }
                }
            }
        }

        ItemUtil.assignMD5ToItem(player, pickedItem, config, plugin);
    }
}
