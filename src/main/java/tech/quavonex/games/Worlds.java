package tech.quavonex.games;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameRules;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;

/**
 * Making, checking and removing the plugin's worlds.
 *
 * <p>A world is made the same way everywhere, here, and its safety is checked the same way.
 */
final class Worlds {

  /** The worlds this plugin made. Only these are ever deleted; background deletes read it too. */
  private static final Set<String> OURS = ConcurrentHashMap.newKeySet();

  private Worlds() {}

  /** Record a world as ours, so it may one day be removed. */
  static void claim(String... names) {
    for (String name : names) {
      // Names are kept in lower case with the root locale, so matching ignores case and the
      // default locale.
      OURS.add(name.toLowerCase(Locale.ROOT));
    }
  }

  static boolean ours(String name) {
    return OURS.contains(name.toLowerCase(Locale.ROOT));
  }

  // --- dimensions ----------------------------------------------------------------------------

  /** Where a new dimension's folder goes: the main world's dimension directory. */
  static File dims() {
    // The first loaded world is taken as the main world.
    String main = Bukkit.getWorlds().getFirst().getName();
    return new File(new File(Bukkit.getWorldContainer(), main), "dimensions/minecraft");
  }

  static File folderOf(String name) {
    return new File(dims(), name);
  }

  // --- making --------------------------------------------------------------------------------

  /** A new generated world, with whatever is already in its way taken out first. */
  static World fresh(Plugin plugin, String name, World.Environment env, long seed) {
    // Anything left under this name is unloaded first and, if claimed, deleted, so the creator
    // does not load it again.
    remove(plugin, name, false);
    WorldCreator c = new WorldCreator(name).environment(env).seed(seed);
    return made(c);
  }

  /** A world with nothing in it. */
  static World empty(Plugin plugin, String name) {
    remove(plugin, name, false);
    WorldCreator c =
        new WorldCreator(name)
            .generator(new Void())
            .environment(World.Environment.NORMAL);
    return made(c);
  }

  /** A world out of someone else's folder, copied so the original is never written to. */
  static World copy(Plugin plugin, String name, File source) throws IOException {
    remove(plugin, name, false);
    File to = folderOf(name);
    Files.createDirectories(to.toPath());
    // Only the region files and their entities and points of interest.
    for (String part : List.of("region", "entities", "poi")) {
      File from = new File(source, part);
      if (from.isDirectory()) {
        copyTree(from.toPath(), new File(to, part).toPath());
      }
    }
    WorldCreator c =
        new WorldCreator(name)
            .generator(new Void())
            .environment(World.Environment.NORMAL);
    return made(c);
  }

  private static World made(WorldCreator c) {
    World w = c.createWorld();
    // The creator returns null when it fails; callers never get a null world.
    if (w == null) {
      throw new IllegalStateException("Could not make the world " + c.name());
    }
    return w;
  }

  // --- rules ---------------------------------------------------------------------------------

  /** The game rules every map is played by. */
  static void rules(World w, boolean keepInventory, boolean mobs) {
    w.setGameRule(GameRules.IMMEDIATE_RESPAWN, true);
    w.setGameRule(GameRules.SHOW_ADVANCEMENT_MESSAGES, false);
    w.setGameRule(GameRules.KEEP_INVENTORY, keepInventory);
    w.setGameRule(GameRules.SPAWN_PHANTOMS, false);
    w.setGameRule(GameRules.SPAWN_MOBS, mobs);
    w.setGameRule(GameRules.SPAWN_MONSTERS, mobs);
    w.setGameRule(GameRules.SPAWN_PATROLS, false);
    w.setGameRule(GameRules.SPAWN_WANDERING_TRADERS, false);
    w.setGameRule(GameRules.COMMAND_BLOCKS_WORK, false);
    // With no mobs the world is peaceful as well.
    w.setDifficulty(mobs ? Difficulty.NORMAL : Difficulty.PEACEFUL);
    w.setAutoSave(false);
  }

  // --- taking away ---------------------------------------------------------------------------

  /** Unload a world and delete its folder. */
  static void remove(Plugin plugin, String name, boolean background) {
    World w = Bukkit.getWorld(name);
    File folder = folderOf(name);
    if (w != null) {
      // Send the players to the main world's spawn first, or they are left in a world being deleted.
      Location out = Bukkit.getWorlds().getFirst().getSpawnLocation();
      w.getPlayers().forEach(p -> p.teleport(out));
      // A loaded world may not live in the computed folder, so its own folder is the one deleted.
      folder = w.getWorldFolder();
      if (!Bukkit.unloadWorld(w, false)) {
        plugin.getLogger().warning("Could not unload " + name + "; it is deleted the next time it is made");
        // The folder is left in place; the next fresh, empty or copy call for this name runs
        // remove again first.
        return;
      }
    }
    File f = folder;
    if (background) {
      // Moved aside under a claimed name first, so a world made again under this name before the
      // deletion is done keeps its files.
      File aside = new File(f.getParentFile(), f.getName() + "_old" + System.nanoTime());
      boolean moved = ours(f.getName()) && f.renameTo(aside);
      if (moved) claim(aside.getName());
      // Deleting runs off the main thread; the world is already unloaded by this point.
      Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> delete(plugin, moved ? aside : f));
    } else {
      delete(plugin, f);
    }
  }

  /** Delete a folder, but never anything that is not one of ours. */
  private static void delete(Plugin plugin, File folder) {
    // Only folders whose name was claimed are deleted, compared in lower case, so an unclaimed or
    // missing folder is left as it is.
    if (folder == null || !folder.exists() || !ours(folder.getName())) {
      return;
    }
    try (Stream<Path> walk = Files.walk(folder.toPath())) {
      // Deepest paths come first, so each directory is already empty when its turn comes.
      walk.sorted(Comparator.reverseOrder())
          .forEach(
              p -> {
                try {
                  // A path that cannot be deleted is skipped so the rest of the walk still goes
                  // on.
                  Files.deleteIfExists(p);
                } catch (IOException ignored) {
                }
              });
    } catch (IOException e) {
      plugin.getLogger().log(Level.WARNING, "Could not delete " + folder, e);
    }
  }

  private static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> walk = Files.walk(from)) {
      for (Path p : (Iterable<Path>) walk::iterator) {
        Path target = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(target);
        } else if (!p.getFileName().toString().equals("session.lock")) {
          Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  // --- safety --------------------------------------------------------------------------------

  /** Blocks a player must never be left standing on. */
  static final Set<Material> UNSAFE =
      EnumSet.of(
          Material.WATER,
          Material.LAVA,
          Material.POWDER_SNOW,
          Material.MAGMA_BLOCK,
          Material.CACTUS,
          Material.FIRE,
          Material.SOUL_FIRE,
          Material.CAMPFIRE,
          Material.SOUL_CAMPFIRE,
          Material.SWEET_BERRY_BUSH,
          Material.POINTED_DRIPSTONE,
          Material.KELP,
          Material.SEAGRASS,
          Material.TALL_SEAGRASS,
          Material.BUBBLE_COLUMN,
          Material.BARRIER);

  /** Whether a player could safely stand with their feet at {@code feet}. */
  static boolean standable(Block feet) {
    // The block below must be solid and not harmful, and both the feet and head blocks must be
    // passable and free of water.
    Block below = feet.getRelative(0, -1, 0);
    return below.getType().isSolid()
        && !UNSAFE.contains(below.getType())
        && feet.isPassable()
        && feet.getRelative(0, 1, 0).isPassable()
        && feet.getType() != Material.WATER
        && feet.getType() != Material.LAVA
        && feet.getRelative(0, 1, 0).getType() != Material.WATER;
  }

  /** A safe place to put a player at the given column, or {@code null} if there is none. */
  static Location surface(World w, int x, int z) {
    Block top = w.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
    Block feet = top.getRelative(0, 1, 0);
    return standable(feet) ? feet.getLocation().add(0.5, 0, 0.5) : null;
  }

  /**
   * A safe place close to {@code x,z}, trying spots further and further out, with a random yaw.
   * If none of the tries is safe, a stone floor is laid at the column itself.
   */
  static Location near(World w, double x, double z, Random r) {
    for (int i = 0; i < 16; i++) {
      double a = r.nextDouble() * Math.PI * 2;
      // The first try is the column itself; after that the distance is 4 plus up to 7+6i, e.g. 4
      // to 17 blocks at i=1 and 4 to 101 at i=15.
      double d = i == 0 ? 0 : 4 + r.nextInt(8 + i * 6);
      int cx = (int) Math.floor(x + Math.cos(a) * d);
      int cz = (int) Math.floor(z + Math.sin(a) * d);
      Location at = surface(w, cx, cz);
      if (at != null) {
        // Yaw falls in the range -180 to just under 180.
        at.setYaw(r.nextFloat() * 360f - 180f);
        return at;
      }
    }
    // Nowhere nearby is safe. Put the player on top of the column and lay a floor for it.
    Location at = w.getHighestBlockAt((int) x, (int) z).getLocation().add(0.5, 1, 0.5);
    // A radius of 1 gives a 3 by 3 stone floor under the player.
    floor(at, Material.STONE, 1);
    return at;
  }

  /**
   * A safe place to stand at a given column, searching down from {@code maxY} to {@code minY}
   * and skipping spots on leaves, or {@code null} if there is none.
   */
  static Location inside(World w, int x, int z, int minY, int maxY) {
    for (int y = maxY; y >= minY; y--) {
      Block feet = w.getBlockAt(x, y, z);
      // Matching on the name covers every kind of leaves.
      if (standable(feet) && !feet.getRelative(0, -1, 0).getType().name().contains("LEAVES")) {
        return feet.getLocation().add(0.5, 0, 0.5);
      }
    }
    return null;
  }

  /** Lay a square floor of a block under a player, {@code radius} out, and clear three blocks above it. */
  static void floor(Location at, Material m, int radius) {
    World w = at.getWorld();
    int x = at.getBlockX();
    int y = at.getBlockY();
    int z = at.getBlockZ();
    for (int dx = -radius; dx <= radius; dx++) {
      for (int dz = -radius; dz <= radius; dz++) {
        // Blocks are set without physics updates, so nearby sand or water does not react while the
        // floor is laid.
        w.getBlockAt(x + dx, y - 1, z + dz).setType(m, false);
        // Clears the feet, head and one more block above, for every floor block.
        for (int dy = 0; dy <= 2; dy++) {
          w.getBlockAt(x + dx, y + dy, z + dz).setType(Material.AIR, false);
        }
      }
    }
  }

  static final class Void extends ChunkGenerator {
    @Override
    public boolean shouldGenerateNoise() { return false; }
    @Override
    public boolean shouldGenerateSurface() { return false; }
    @Override
    public boolean shouldGenerateBedrock() { return false; }
    @Override
    public boolean shouldGenerateCaves() { return false; }
    @Override
    public boolean shouldGenerateDecorations() { return false; }
    @Override
    public boolean shouldGenerateMobs() { return false; }
    @Override
    public boolean shouldGenerateStructures() { return false; }

    @Override
    public Location getFixedSpawnLocation(World world, Random random) {
      // A void world has no ground to find a spawn on, so spawn is fixed at the centre of block 0,
      // 100, 0.
      return new Location(world, 0.5, 100, 0.5);
    }
  }

  /** A location from a config string: x, y, z, and optionally yaw and pitch. */
  static Location parse(World w, String spec, Location fallback) {
    if (spec == null || spec.isBlank()) {
      return fallback;
    }
    try {
      // Commas, semicolons and spaces all separate, so "1, 64, 2" gives three parts; fewer than
      // three parts or a bad number ends in the fallback, and yaw and pitch are read only when
      // both are given.
      String[] p = spec.split("[,; ]+");
      Location l = new Location(w, Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]));
      if (p.length >= 5) {
        l.setYaw(Float.parseFloat(p[3]));
        l.setPitch(Float.parseFloat(p[4]));
      }
      return l;
    } catch (RuntimeException e) {
      return fallback;
    }
  }
}
