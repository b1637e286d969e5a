// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A world: blocks set over generated ground (flat, or empty with a generator), its chunks as they
 * are touched, its entities, border, game rules and spawn.
 */
public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    public static final int MIN_Y = -64, MAX_Y = 319;

    private final String name;
    private final File folder;
    private final boolean empty;
    private final Map<Long, Material> blocks = new HashMap<>();
    /** Chest, trapped chest and barrel inventories, kept until the block changes. */
    private final Map<Long, Inventory> containers = new HashMap<>();
    private final Map<Long, Chunk> chunks = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private final WorldBorder border = new WorldBorder(this);
    /** The highest Y any block was set at, so height lookups can start there. */
    private int top = MIN_Y;
    private Location spawn;
    private Difficulty difficulty = Difficulty.NORMAL;
    private long time;
    private boolean autoSave = true;

    public World(String name, File folder, WorldCreator c) {
        this.name = name;
        this.folder = folder;
        ChunkGenerator g = c.generator();
        this.empty = g != null;
        Location fixed = g == null ? null : g.getFixedSpawnLocation(this, new Random(c.seed()));
        spawn = fixed != null ? fixed : new Location(this, 0.5, 64, 0.5);
    }

    public String getName() { return name; }
    public File getWorldFolder() { return folder; }
    public int getMinHeight() { return MIN_Y; }
    public int getMaxHeight() { return MAX_Y + 1; }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /** The ground as generated: bedrock, stone, dirt and grass at Y 63, or nothing at all. */
    private Material generated(int y) {
        if (empty || y > 63) return Material.AIR;
        return y == MIN_Y ? Material.BEDROCK : y < 60 ? Material.STONE : y < 63 ? Material.DIRT : Material.GRASS_BLOCK;
    }

    /** The block type at a position, without loading its chunk. */
    public Material typeAt(int x, int y, int z) {
        if (y < MIN_Y || y > MAX_Y) return Material.AIR;
        Material m = blocks.get(key(x, y, z));
        return m != null ? m : generated(y);
    }

    public void setTypeAt(int x, int y, int z, Material m) {
        if (y < MIN_Y || y > MAX_Y) return;
        touch(x >> 4, z >> 4);
        long k = key(x, y, z);
        blocks.put(k, m);
        containers.remove(k);
        if (!m.isAir()) top = Math.max(top, y);
    }

    public Inventory containerAt(int x, int y, int z) {
        return containers.computeIfAbsent(key(x, y, z), k -> new Inventory(null, 27, InventoryType.CHEST));
    }

    private void touch(int cx, int cz) {
        long k = key(cx, 0, cz);
        if (chunks.containsKey(k)) return;
        Chunk c = new Chunk(this, cx, cz);
        chunks.put(k, c);
        Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(c));
    }

    public boolean isChunkLoaded(int cx, int cz) {
        return chunks.containsKey(key(cx, 0, cz));
    }

    public Chunk getChunkAt(int cx, int cz) {
        touch(cx, cz);
        return chunks.get(key(cx, 0, cz));
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().toArray(new Chunk[0]);
    }

    public Block getBlockAt(int x, int y, int z) {
        touch(x >> 4, z >> 4);
        return new Block(this, x, y, z);
    }

    /** The highest non-air block of the column, or the bottom block when it is empty. */
    public int getHighestBlockYAt(int x, int z) {
        touch(x >> 4, z >> 4);
        for (int y = Math.max(top, empty ? MIN_Y : 63); y > MIN_Y; y--) {
            if (!typeAt(x, y, z).isAir()) return y;
        }
        return MIN_Y;
    }

    public Block getHighestBlockAt(int x, int z) {
        return getBlockAt(x, getHighestBlockYAt(x, z), z);
    }

    public Block getHighestBlockAt(int x, int z, HeightMap map) {
        // The height map is ignored, so leaves count as the top, unlike MOTION_BLOCKING_NO_LEAVES
        // in Paper, which skips them.
        return getHighestBlockAt(x, z);
    }

    public Block getHighestBlockAt(Location l) {
        return getHighestBlockAt(l.getBlockX(), l.getBlockZ());
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    /** The entities other than players, as kept; removing one takes it out of the world. */
    public List<Entity> getEntities() {
        // Paper returns a new list that holds the players too.
        return entities;
    }

    public Location getSpawnLocation() { return spawn.clone(); }

    public boolean setSpawnLocation(Location l) {
        spawn = new Location(this, l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
        return true;
    }

    public WorldBorder getWorldBorder() { return border; }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        rules.put(rule, value);
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        // A rule never set gives null here; Paper gives the world's value, which is the default
        // when it was never set.
        return (T) rules.get(rule);
    }

    public void setDifficulty(Difficulty d) { difficulty = d; }
    public void setTime(long t) { time = t; }
    public void setAutoSave(boolean v) { autoSave = v; }

    public Item dropItem(Location at, ItemStack stack) {
        return dropItem(at, stack, null);
    }

    public Item dropItem(Location at, ItemStack stack, Consumer<? super Item> before) {
        Item it = new Item(at, stack.clone());
        if (before != null) before.accept(it);
        entities.add(it);
        return it;
    }

    public Item dropItemNaturally(Location at, ItemStack stack) {
        // No random offset is added, unlike Paper, which scatters the drop a little around the
        // location.
        return dropItem(at, stack);
    }

    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> before) {
        T e;
        try {
            // Only a type with a public Location constructor can be spawned here, while Paper
            // spawns any spawnable entity class.
            e = type.getConstructor(Location.class).newInstance(new Location(this, at.getX(), at.getY(), at.getZ()));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Can't spawn " + type.getSimpleName(), ex);
        }
        if (before != null) before.accept(e);
        entities.add(e);
        return e;
    }

    /**
     * These do nothing here, while Paper sends the particles, sound or lightning to nearby
     * players.
     */
    public void spawnParticle(Particle p, Location at, int count, double dx, double dy, double dz) {}

    public void playSound(Location at, Sound s, float volume, float pitch) {}

    public void strikeLightningEffect(Location at) {}
}
