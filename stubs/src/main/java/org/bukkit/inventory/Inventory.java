// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/**
 * Slots of stacks. getItem and getContents hand out the stored stacks themselves, so changing one
 * changes the inventory.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, InventoryType type) {
        this.holder = holder;
        this.type = type;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public InventoryType getType() { return type; }
    public int getSize() { return items.length; }

    /** The slots addItem fills. */
    int storage() { return items.length; }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack it) {
        items[slot] = it == null || it.getType().isAir() ? null : it;
    }

    public ItemStack[] getContents() { return items.clone(); }

    public void clear() { java.util.Arrays.fill(items, null); }

    public boolean contains(Material m) {
        return first(m) >= 0;
    }

    public int first(Material m) {
        for (int i = 0; i < items.length; i++) if (items[i] != null && items[i].getType() == m) return i;
        return -1;
    }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < stacks.length; a++) {
            ItemStack s = stacks[a];
            int n = s.getAmount(), max = s.getType().getMaxStackSize();
            for (int i = 0; i < storage() && n > 0; i++) {
                if (items[i] == null || !items[i].isSimilar(s)) continue;
                int put = Math.min(n, max - items[i].getAmount());
                if (put <= 0) continue;
                items[i].setAmount(items[i].getAmount() + put);
                n -= put;
            }
            for (int i = 0; i < storage() && n > 0; i++) {
                if (items[i] != null) continue;
                ItemStack c = s.clone();
                c.setAmount(Math.min(n, max));
                items[i] = c;
                n -= c.getAmount();
            }
            if (n > 0) {
                ItemStack rest = s.clone();
                rest.setAmount(n);
                left.put(a, rest);
            }
        }
        return left;
    }

    /** Takes the amounts off similar stacks; returns what could not be taken. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < stacks.length; a++) {
            int n = stacks[a].getAmount();
            for (int i = 0; i < items.length && n > 0; i++) {
                if (items[i] == null || !items[i].isSimilar(stacks[a])) continue;
                int take = Math.min(n, items[i].getAmount());
                items[i].setAmount(items[i].getAmount() - take);
                if (items[i].getAmount() <= 0) items[i] = null;
                n -= take;
            }
            if (n > 0) {
                ItemStack rest = stacks[a].clone();
                rest.setAmount(n);
                left.put(a, rest);
            }
        }
        return left;
    }

    /** Drops every stack equal to the one given. */
    public void remove(ItemStack it) {
        for (int i = 0; i < items.length; i++) if (it.equals(items[i])) items[i] = null;
    }
}
