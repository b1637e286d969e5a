// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.generator;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.World;

/** A world's generator; in the stand-in a world with one is empty, spawning at its fixed spawn. */
public abstract class ChunkGenerator {
    public boolean shouldGenerateNoise() { return true; }
    public boolean shouldGenerateSurface() { return true; }
    public boolean shouldGenerateBedrock() { return true; }
    public boolean shouldGenerateCaves() { return true; }
    public boolean shouldGenerateDecorations() { return true; }
    public boolean shouldGenerateMobs() { return true; }
    public boolean shouldGenerateStructures() { return true; }

    public Location getFixedSpawnLocation(World world, Random random) { return null; }
}
