// Stand-in for the Bukkit API: a player opens an inventory window.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Unlike Bukkit's, it cannot be cancelled.
 */
public class InventoryOpenEvent {
    private final InventoryView view;
    private final HumanEntity player;

    public InventoryOpenEvent(InventoryView view, HumanEntity player) {
        this.view = view;
        this.player = player;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    /** The opened (top) inventory. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }
}
