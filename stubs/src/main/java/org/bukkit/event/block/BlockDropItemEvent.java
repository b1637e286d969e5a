// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** The items a broken block drops, already in the world. */
public class BlockDropItemEvent extends Event implements Cancellable {
    private final Block block;
    private final Player player;
    private final List<Item> items;

    public BlockDropItemEvent(Block block, Player player, List<Item> items) {
        this.block = block;
        this.player = player;
        this.items = items;
    }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
    public List<Item> getItems() { return items; }
}
