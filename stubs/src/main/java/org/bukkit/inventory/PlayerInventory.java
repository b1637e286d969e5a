// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/** 41 slots: 0-8 hotbar, 9-35, 36-39 armour, 40 off hand; addItem fills 0-35. */
public class PlayerInventory extends Inventory {
    public static final int OFF_HAND = 40;
    private int held;

    public PlayerInventory() {
        super(null, 41, InventoryType.PLAYER);
    }

    @Override
    int storage() { return 36; }

    public int getHeldItemSlot() { return held; }
    public void setHeldItemSlot(int slot) { held = slot; }

    public ItemStack getItemInMainHand() { return orAir(getItem(held)); }
    public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }

    private static ItemStack orAir(ItemStack it) {
        return it != null ? it : new ItemStack(Material.AIR);
    }
}
