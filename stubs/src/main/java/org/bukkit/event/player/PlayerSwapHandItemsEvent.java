// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/** A player swaps hands: what will be in each hand afterwards. */
public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {
    private final ItemStack main, off;

    public PlayerSwapHandItemsEvent(Player player, ItemStack main, ItemStack off) {
        super(player);
        this.main = main;
        this.off = off;
    }

    public ItemStack getMainHandItem() { return main; }
    public ItemStack getOffHandItem() { return off; }
}
