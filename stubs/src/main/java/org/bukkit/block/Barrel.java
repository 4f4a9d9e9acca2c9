// Stand-in for the Bukkit API: the block state of a barrel item.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Barrel extends BlockState {

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public Barrel copy() {
        return withContentsOf(new Barrel());
    }
}
