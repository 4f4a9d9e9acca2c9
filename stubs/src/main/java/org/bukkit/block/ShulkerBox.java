// Stand-in for the Bukkit API: the block state of a shulker box item.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class ShulkerBox extends BlockState {

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public ShulkerBox copy() {
        return withContentsOf(new ShulkerBox());
    }
}
