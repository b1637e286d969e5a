// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** A block with an inventory. */
public class Container extends BlockState {
    private final Inventory inventory;

    Container(Inventory inventory) {
        this.inventory = inventory;
    }

    public Inventory getInventory() { return inventory; }
}
