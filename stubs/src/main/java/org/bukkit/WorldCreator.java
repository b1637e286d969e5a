// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

/** The settings for a world to make; createWorld hands them to the server. */
public class WorldCreator {
    private final String name;
    private long seed;
    private ChunkGenerator generator;

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }
    public long seed() { return seed; }
    public ChunkGenerator generator() { return generator; }

    /** The stand-in generates every environment alike. */
    public WorldCreator environment(World.Environment env) { return this; }
    public WorldCreator seed(long seed) { this.seed = seed; return this; }
    public WorldCreator generator(ChunkGenerator g) { generator = g; return this; }

    /** The loaded world of this name, else a new one. */
    public World createWorld() {
        return Bukkit.createWorld(this);
    }
}
