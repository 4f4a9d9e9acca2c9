// Stand-in for the Bukkit API: a player's 36 slots; slot 0 is the main hand.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {

    public PlayerInventory() {
        super(36);
    }

    /** An empty hand gives an air stack, as on a server. */
    public ItemStack getItemInMainHand() {
        // Always slot 0; Bukkit reads the held slot.
        ItemStack item = getItem(0);
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }
}
