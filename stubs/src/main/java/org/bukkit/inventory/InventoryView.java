// Stand-in for the Bukkit API: the window a player has open, with its title and top inventory.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final String title;
    private final Inventory topInventory;
    private final InventoryType type;

    public InventoryView(String title, Inventory topInventory, InventoryType type) {
        this.title = title;
        this.topInventory = topInventory;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public Inventory getTopInventory() {
        return topInventory;
    }

    public InventoryType getType() {
        return type;
    }
}
