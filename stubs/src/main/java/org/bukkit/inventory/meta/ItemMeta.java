// Stand-in for the Bukkit API: an item's extra data. The stand-in has no names, lore or
// enchantments, so only the persistent data container is kept.
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.Chest;
import org.bukkit.block.ShulkerBox;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private PersistentDataContainer container = new PersistentDataContainer();

    /** Shulker boxes, chests and barrels carry a block state, a bundle its items. */
    public static ItemMeta forType(Material type) {
        if (type.name().endsWith("SHULKER_BOX")) return new BlockStateMeta(new ShulkerBox());
        if (type == Material.CHEST) return new BlockStateMeta(new Chest());
        if (type == Material.BARREL) return new BlockStateMeta(new Barrel());
        if (type == Material.BUNDLE) return new BundleMeta();
        return new ItemMeta();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    /**
     * Always false here, as names cannot be set; Bukkit reports a set name.
     */
    public boolean hasDisplayName() {
        return false;
    }

    public boolean hasLore() {
        return false;
    }

    public boolean hasEnchants() {
        return false;
    }

    public boolean isEmpty() {
        return container.isEmpty();
    }

    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        if (!container.isEmpty()) result.put("PublicBukkitValues", container.toMap());
        return result;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.container = container.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
