// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click on a raw slot of an open view; the hotbar button is -1 unless a number key was used. */
public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int raw;
    private final ClickType click;
    private final int hotbar;

    public InventoryClickEvent(InventoryView view, int raw, ClickType click, int hotbar) {
        this.view = view;
        this.raw = raw;
        this.click = click;
        this.hotbar = hotbar;
    }

    public InventoryView getView() { return view; }
    public Entity getWhoClicked() { return view.getPlayer(); }
    public ClickType getClick() { return click; }
    public int getHotbarButton() { return hotbar; }
    public Inventory getClickedInventory() { return view.getInventory(raw); }
    public int getSlot() { return view.convertSlot(raw); }
    public ItemStack getCurrentItem() { return getClickedInventory().getItem(getSlot()); }
    public ItemStack getCursor() { return view.getPlayer().getItemOnCursor(); }
}
