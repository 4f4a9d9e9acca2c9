// Stand-in for the Bukkit API: the state of a container block as an item holds it.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public abstract class BlockState {
    protected Inventory inventory = new Inventory(27);

    /** A copy with its own copy of the contents. */
    public abstract BlockState copy();

    /** The stacks held, empty slots left out. */
    public List<ItemStack> getContentsList() {
        List<ItemStack> list = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (item != null) list.add(item);
        }
        return list;
    }

    protected <T extends BlockState> T withContentsOf(T copy) {
        copy.inventory = inventory.copy();
        return copy;
    }
}
