// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.event.entity;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A player died: the drops, whether the inventory is kept, and the death message (null for none). */
public class PlayerDeathEvent extends EntityDeathEvent {
    private Component deathMessage;
    private boolean keepInventory, keepLevel;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, Component deathMessage, boolean keepInventory) {
        super(player, drops);
        this.deathMessage = deathMessage;
        this.keepInventory = keepInventory;
    }

    @Override
    public Player getEntity() { return (Player) super.getEntity(); }

    public Component deathMessage() { return deathMessage; }
    public void deathMessage(Component m) { deathMessage = m; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean k) { keepInventory = k; }
    public void setKeepLevel(boolean k) { keepLevel = k; }
}
