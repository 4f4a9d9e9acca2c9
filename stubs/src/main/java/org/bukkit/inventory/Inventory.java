// Stand-in for the Bukkit API: slots of item stacks. getItem and getContents give the stored
// stacks themselves, so a change to one writes through.
package org.bukkit.inventory;

public class Inventory {
    private final ItemStack[] slots;

    public Inventory(int size) {
        this.slots = new ItemStack[size];
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int index) {
        return slots[index];
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    /** Removes every stack equal to the given one: same type, amount and meta. */
    public void remove(ItemStack item) {
        for (int i = 0; i < slots.length; i++) {
            if (item.equals(slots[i])) slots[i] = null;
        }
    }

    /** The first slot holding a stack equal to the given one, or -1 when none does. */
    public int first(ItemStack item) {
        for (int i = 0; i < slots.length; i++) {
            if (item.equals(slots[i])) return i;
        }
        return -1;
    }

    /** The first empty slot, or -1 when the inventory is full. */
    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null || slots[i].getType().isAir()) return i;
        }
        return -1;
    }

    /** A copy with copies of the stacks, for metas that hand out copies. */
    public Inventory copy() {
        Inventory copy = new Inventory(slots.length);
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) copy.slots[i] = slots[i].clone();
        }
        return copy;
    }
}
