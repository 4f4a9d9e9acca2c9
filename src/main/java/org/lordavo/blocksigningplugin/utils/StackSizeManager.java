/*
 * Gives the max stack size the tag logic uses. It returns 1 for an enchanted stack or a tipped
 * arrow with meta, a fixed override where one is set, and otherwise the material's own size.
 */
package org.lordavo.blocksigningplugin.utils;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StackSizeManager {
    /**
     * Per-material overrides, filled once in the constructor and only read after that.
     */
    private final Map<Material, Integer> customStackSizes = new EnumMap<>(Material.class);

    public StackSizeManager() {
        initializeCustomStackSizes();
    }

    private void initializeCustomStackSizes() {
        customStackSizes.put(Material.ENDER_PEARL, 16);
        customStackSizes.put(Material.SNOWBALL, 16);
        Material[] unstackableItems = {Material.WOODEN_SWORD, Material.STONE_SWORD};
        for (Material material : unstackableItems) {
            customStackSizes.put(material, 1);
        }
    }

    public int getMaxStackSize(ItemStack item) {
        if (item == null || item.getType().isAir()) return 1;

        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasEnchants() || item.getType() == Material.TIPPED_ARROW) {
                return 1;
            }
        }

        // Example: an unenchanted ENDER_PEARL stack returns 16 from the map; a material with no
        // override returns its own getMaxStackSize.
        return customStackSizes.getOrDefault(item.getType(), item.getType().getMaxStackSize());
    }
}
