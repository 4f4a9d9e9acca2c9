// Stand-in for the Bukkit API: the meta of a bundle, which holds item stacks.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

public class BundleMeta extends ItemMeta {
    private List<ItemStack> items = new ArrayList<>();

    BundleMeta() {
    }

    /** Copies of the stacks the bundle holds. */
    public List<ItemStack> getItems() {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack item : items) copies.add(item.clone());
        return copies;
    }

    /** Stores copies of the given stacks. */
    public void setItems(List<ItemStack> items) {
        this.items = new ArrayList<>();
        for (ItemStack item : items) this.items.add(item.clone());
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && items.isEmpty();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = super.serialize();
        if (!items.isEmpty()) result.put("items", getItems());
        return result;
    }

    @Override
    public BundleMeta clone() {
        BundleMeta copy = (BundleMeta) super.clone();
        copy.items = getItems();
        return copy;
    }
}
