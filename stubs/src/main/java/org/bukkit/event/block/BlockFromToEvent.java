// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A fluid flows from one block into another; the stand-in has no flowing fluids to fire it. */
public class BlockFromToEvent extends Event implements Cancellable {
    private final Block block, to;

    public BlockFromToEvent(Block block, Block to) {
        this.block = block;
        this.to = to;
    }

    public Block getBlock() { return block; }
    public Block getToBlock() { return to; }
}
