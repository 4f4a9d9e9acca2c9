/*
 * Watches players' inventory clicks and keeps each stack involved carrying a hash tag in its
 * persistent data under the config key. A click on a negative slot is cancelled. Otherwise the
 * clicked stack and the cursor stack are tagged if they lack a tag. When both are the same
 * material, neither is unique and their sum fits the max stack size, the cursor stack is folded
 * into the slot stack under a fresh tag. The config's global hash-to-UUID map loses the old tags
 * and gains the new one.
 */
package org.lordavo.blocksigningplugin.events;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.lordavo.blocksigningplugin.config.PluginConfig;
import org.lordavo.blocksigningplugin.utils.HashUtil;
import org.lordavo.blocksigningplugin.utils.ItemUtil;

public class InventoryEventHandler implements Listener {
    private final JavaPlugin plugin;
    private final PluginConfig config;

    public InventoryEventHandler(JavaPlugin plugin, PluginConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players supply the name and UUID a tag needs, so clicks by other entities are
        // ignored.
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        ItemStack clickedItem = event.getCurrentItem();
        ItemStack cursorItem = event.getCursor();

        // A click with a negative slot index is cancelled, and nothing is tagged or merged.
        if (event.getSlot() < 0) {
            event.setCancelled(true);
            return;
        }

        if (clickedItem != null && !clickedItem.getType().isAir() && !config.getBlacklistedItems().contains(clickedItem.getType())) {
            ItemUtil.assignMD5ToItem(player, clickedItem, config, plugin);
        }
        if (cursorItem != null && !cursorItem.getType().isAir() && !config.getBlacklistedItems().contains(cursorItem.getType())) {
            ItemUtil.assignMD5ToItem(player, cursorItem, config, plugin);
        }

        if (clickedItem != null && cursorItem != null && !clickedItem.getType().isAir()) {
            if (cursorItem.getType() == clickedItem.getType() && !ItemUtil.isUniqueItem(cursorItem, config) && !ItemUtil.isUniqueItem(clickedItem, config)) {
                int maxStackSize = config.getStackSizeManager().getMaxStackSize(clickedItem);
                // Example: 40 in the slot and 20 on the cursor make 60, which fits a max of 64, so
                // they merge; 50 and 20 make 70, so nothing changes.
                if (clickedItem.getAmount() + cursorItem.getAmount() <= maxStackSize) {
                    ItemMeta clickedMeta = clickedItem.getItemMeta();
                    // The calls above tag both stacks unless they are blacklisted or have no meta,
                    // so this tag check is what keeps blacklisted stacks out of a merge.
                    if (clickedMeta != null && clickedMeta.getPersistentDataContainer().has(config.getKey(), PersistentDataType.STRING)) {
                        String oldHash = clickedMeta.getPersistentDataContainer().get(config.getKey(), PersistentDataType.STRING);
                        // The old hashes of the slot and the cursor leave the global map before the
                        // new one is added, so the map holds one entry per stack.
                        config.getGlobalMD5Map().remove(oldHash);
                        String cursorHash = cursorItem.getItemMeta().getPersistentDataContainer().get(config.getKey(), PersistentDataType.STRING);
                        if (cursorHash != null) config.getGlobalMD5Map().remove(cursorHash);

                        // The new hash is built from the combined amount, so it differs from both
                        // old tags.
                        String newHash = HashUtil.calculateHash(player.getName(), clickedItem.getType().name(), System.currentTimeMillis(), clickedItem.getAmount() + cursorItem.getAmount());
                        clickedMeta.getPersistentDataContainer().set(config.getKey(), PersistentDataType.STRING, newHash);
                        clickedItem.setItemMeta(clickedMeta);
                        clickedItem.setAmount(clickedItem.getAmount() + cursorItem.getAmount());

                        config.getGlobalMD5Map().put(newHash, player.getUniqueId());
                        // The cursor is cleared after the slot amount is raised, so the total
                        // stays the same and the cursor's items are not counted twice.
                        event.setCursor(null);

                        if (config.isDebugEnabled()) {
                            plugin.getLogger().info("Stacked items for " + player.getName() + ", new hash: " + newHash);
                        }
                    }
                }
            }
        }
    }
}
