// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A block position in a world; equal when world, x, y and z are. Its type is read live. */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Material getType() {
        return world.typeAt(x, y, z);
    }

    public void setType(Material m, boolean physics) {
        world.setTypeAt(x, y, z, m);
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    /** A chest, trapped chest or barrel is a Container with its inventory. */
    public BlockState getState() {
        Material m = getType();
        return m == Material.CHEST || m == Material.TRAPPED_CHEST || m == Material.BARREL
                ? new Container(world.containerAt(x, y, z)) : new BlockState();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }

    @Override
    public String toString() {
        return world.getName() + " " + x + " " + y + " " + z + " " + getType();
    }
}
