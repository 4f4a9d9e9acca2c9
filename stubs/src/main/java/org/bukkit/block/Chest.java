// Stand-in for the Bukkit API: the block state of a chest item.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Chest extends BlockState {

    public Inventory getBlockInventory() {
        return inventory;
    }

    @Override
    public Chest copy() {
        return withContentsOf(new Chest());
    }
}
