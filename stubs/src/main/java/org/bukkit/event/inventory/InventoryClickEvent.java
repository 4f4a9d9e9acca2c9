// Stand-in for the Bukkit API: a click in an inventory window, with the clicked stack and the
// stack on the cursor.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Cancellable {
    private final InventoryView view;
    private final HumanEntity whoClicked;
    private final int slot;
    private final ItemStack currentItem;
    private ItemStack cursor;

    public InventoryClickEvent(InventoryView view, HumanEntity whoClicked, int slot, ItemStack currentItem, ItemStack cursor) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.slot = slot;
        this.currentItem = currentItem;
        this.cursor = cursor;
    }

    public InventoryView getView() {
        return view;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public void setCursor(ItemStack stack) {
        // This stub sets only the event's own field, while Bukkit sets the cursor on the view,
        // which the player then holds.
        cursor = stack;
    }
}
