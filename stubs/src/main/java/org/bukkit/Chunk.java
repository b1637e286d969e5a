// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit;

/** A 16 by 16 column of a world. */
public class Chunk {
    private final World world;
    private final int x, z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }

    public ChunkSnapshot getChunkSnapshot(boolean heights, boolean biome, boolean temperature) {
        return new ChunkSnapshot(this);
    }
}
