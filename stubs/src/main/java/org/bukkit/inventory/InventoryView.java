// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

/**
 * An open inventory on top of the player's own. Raw slots number the top first, then the player's
 * slots 9-35 and the hotbar; the crafting view also has armour at raw 5-8 and the off hand at 45.
 */
public class InventoryView {
    private final Inventory top;
    private final PlayerInventory bottom;
    private final Player player;

    public InventoryView(Inventory top, PlayerInventory bottom, Player player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }
    public Player getPlayer() { return player; }

    public Inventory getInventory(int raw) {
        return raw < top.getSize() ? top : bottom;
    }

    public int convertSlot(int raw) {
        int n = top.getSize();
        if (raw < n) return raw;
        if (top.getType() == InventoryType.CRAFTING) {
            if (raw <= 8) return 44 - raw;
            if (raw == 45) return PlayerInventory.OFF_HAND;
            return raw < 36 ? raw : raw - 36;
        }
        int r = raw - n;
        return r < 27 ? r + 9 : r - 27;
    }
}
