// Stand-in for the Bukkit API: the kinds of inventory window the stand-in server opens.
package org.bukkit.event.inventory;

public enum InventoryType {
    CRAFTING, CHEST, MERCHANT
}
