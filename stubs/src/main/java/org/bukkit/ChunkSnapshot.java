// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit;

/** A chunk's blocks read by coordinates within the chunk. */
public class ChunkSnapshot {
    private final Chunk chunk;

    ChunkSnapshot(Chunk chunk) { this.chunk = chunk; }

    public Material getBlockType(int x, int y, int z) {
        return chunk.getWorld().typeAt((chunk.getX() << 4) + x, y, (chunk.getZ() << 4) + z);
    }

    public int getHighestBlockYAt(int x, int z) {
        return chunk.getWorld().getHighestBlockYAt((chunk.getX() << 4) + x, (chunk.getZ() << 4) + z);
    }
}
