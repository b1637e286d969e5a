/*
 * Runs a survival games round in its own world. makeWorld either copies a map and finds its chests
 * in loaded chunks, and then in each chunk as it loads, or generates a fresh world and places
 * chests itself; in both cases it sizes the world border to the arena. All tracked chests share
 * one list, which fill and fillOne stock through Loot.roll, with richer loot near the middle.
 * prepare spawns players around the center facing it, and tick drives the grace period, a single
 * refill and the border shrink.
 */
package tech.quavonex.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class SurvivalGames extends Game {

  /**
   * Chest, trapped chest and barrel locations, kept free of duplicates by discover and emptied on
   * world creation and round cleanup.
   */
  private final List<Location> chests = new ArrayList<>();
  private Location center;
  private int radius;
  /**
   * Set once the refill runs, so tick refills at most once per world.
   */
  private boolean refilled;

  SurvivalGames(QuavonexGames plugin, String instance) { super(plugin, "survivalgames", instance); }

  @Override World makeWorld() throws Exception {
    chests.clear();
    refilled = false;
    map = chooseMap();
    World w;
    if (map != null) {
      w = Worlds.copy(plugin, w(id), map.folder());
      Worlds.rules(w, false, false);
      // This radius sets the border and also decides which found chests count as arena loot.
      radius = map.radius(150);
      center = map.center(w, new Location(w, 0.5, 64, 0.5));
      findChests(w);
      int extra = map.number("extra-chests", 0);
      if (extra > 0) scatterChests(w, extra); // optional extra chests on top of the map's own
    } else {
      w = Worlds.fresh(plugin, w(id), World.Environment.NORMAL, random.nextLong());
      Worlds.rules(w, false, false);
      radius = cfg().getInt("radius", 150);
      center = Worlds.near(w, 0, 0, random);
      placeChests(w);
    }
    // Border size is a diameter, so radius 150 gives a border 300 blocks wide around center.
    w.getWorldBorder().setCenter(center);
    w.getWorldBorder().setSize(radius * 2.0);
    w.setTime(1000);
    w.setSpawnLocation(center);
    return w;
  }

  /** Tracks and fills every chest in the chunks that are already loaded. */
  private void findChests(World w) {
    // Only chunks loaded right now are scanned; onChunk and describe pick up the others as they
    // load.
    for (Chunk c : w.getLoadedChunks()) discover(c);
  }

  /** Find and fill the chests in one chunk, so players never see them empty. */
  private void discover(Chunk c) {
    if (center == null) return;
    // Shifting by 4 turns chunk coordinates into block coordinates (chunk 3 starts at block 48),
    // and adding 8 reaches roughly the chunk's middle.
    int bx = c.getX() << 4, bz = c.getZ() << 4;
    // The 24-block margin keeps chunks whose middle lies outside the radius but whose corners may
    // reach inside it, since a corner is about 11.3 blocks from the middle.
    double dx = bx + 8 - center.getX(), dz = bz + 8 - center.getZ();
    if (dx * dx + dz * dz > (radius + 24.0) * (radius + 24.0)) return; // not the arena

    // The first flag gives the snapshot the height data that getHighestBlockYAt needs; biome data
    // is not requested.
    ChunkSnapshot snap = c.getChunkSnapshot(true, false, false);
    int min = c.getWorld().getMinHeight();
    for (int x = 0; x < 16; x++) {
      for (int z = 0; z < 16; z++) {
        int top = snap.getHighestBlockYAt(x, z);
        // Scanning from the world's minimum height up to each column's top block also finds
        // underground containers.
        for (int y = min; y <= top; y++) {
          Material t = snap.getBlockType(x, y, z);
          if (t == Material.CHEST || t == Material.TRAPPED_CHEST || t == Material.BARREL) {
            Location at = new Location(c.getWorld(), bx + x, y, bz + z);
            // stray chests outside the border are not arena loot
            if (at.distanceSquared(center) > (double) radius * radius) continue;
            // Location equality compares world and coordinates, so a chunk scanned twice neither
            // adds nor refills the same chest again.
            if (chests.contains(at)) continue;
            chests.add(at);
            fillOne(at, false); // never hand out an empty chest
          }
        }
      }
    }
  }

  /** Chunks load lazily, so react the moment one arrives instead of scanning blind. */
  @EventHandler public void onChunk(ChunkLoadEvent e) {
    // Only map rounds track chunk loads; loads in other worlds or while idle are ignored.
    if (map == null || world == null || !e.getWorld().equals(world) || state == Game.State.IDLE) return;
    discover(e.getChunk());
  }

  private void placeChests(World w) {
    // a few in the middle for fights, the rest scattered
    Worlds.floor(center, Material.STONE_BRICKS, 3);
    for (int i = 0; i < 8; i++) {
      // Eight angles 45 degrees apart set a ring of chests 2.5 blocks from center; these get their
      // loot later, from fill in prepare.
      double a = Math.PI * 2 * i / 8;
      Location at = center.clone().add(Math.cos(a) * 2.5, 0, Math.sin(a) * 2.5);
      at.getBlock().setType(Material.CHEST, false);
      chests.add(at.getBlock().getLocation());
    }
    scatterChests(w, cfg().getInt("chests", 40));
  }

  private void scatterChests(World w, int n) {
    for (int i = 0; i < n; i++) {
      double a = random.nextDouble() * Math.PI * 2;
      // Distance is 20 plus a random offset below radius - 25, so radius 150 gives 20 to 144
      // blocks; max(1, ...) keeps the nextInt bound positive for small radii.
      double d = 20 + random.nextInt(Math.max(1, radius - 25));
      Location at = Worlds.surface(w, (int) (center.getX() + Math.cos(a) * d), (int) (center.getZ() + Math.sin(a) * d));
      // A spot with no surface is skipped, so fewer than n chests may be placed.
      if (at == null) continue;
      at.getBlock().setType(Material.CHEST, false);
      chests.add(at.getBlock().getLocation());
      fillOne(at.getBlock().getLocation(), false);
    }
  }

  private void fill(boolean refill) {
    for (Location l : new ArrayList<>(chests)) {
      // Chests in unloaded chunks are skipped, and looping over a copy keeps the iteration fixed
      // while filling.
      if (l.isChunkLoaded()) fillOne(l, refill);
    }
  }

  private void fillOne(Location l, boolean refill) {
    int middle = cfg().getInt("middle-radius", 25);
    Block b = l.getBlock();
    if (!(b.getState() instanceof Container c)) return;
    Inventory inv = c.getInventory();
    // A first fill empties the container; a refill keeps its contents and only adds to empty
    // slots.
    if (!refill) inv.clear();
    boolean good = l.distanceSquared(center) <= (double) middle * middle;
    // Chests within middle-radius of center get 3 to 6 rolls, mostly from the good pool, and the
    // others get 3 to 5.
    int n = 3 + random.nextInt(good ? 4 : 3);
    for (int i = 0; i < n; i++) {
      int slot = random.nextInt(inv.getSize());
      // A roll that lands on an occupied slot is dropped, not retried, so a chest may end up with
      // fewer items than rolls.
      if (inv.getItem(slot) != null) continue;
      inv.setItem(slot, Loot.roll(random, good));
    }
  }

  @Override void prepare(List<Player> in) {
    // A fresh world stocks all placed chests now; a map rescans loaded chunks, catching any that
    // loaded since the world was made.
    if (map == null) fill(false); else findChests(world);
    List<Location> fixed = map == null ? List.of() : map.spawns(world);
    int ring = map == null ? cfg().getInt("spawn-radius", 9) : map.number("spawn-radius", 12);
    for (int i = 0; i < in.size(); i++) {
      Player p = in.get(i);
      Location at;
      if (!fixed.isEmpty()) {
        // a designed podium: everyone faces the center
        at = fixed.get(i % fixed.size()).clone();
      } else {
        // Players are spaced evenly around the ring, for example four players at 90 degrees apart.
        double a = Math.PI * 2 * i / in.size();
        at = Worlds.near(world, center.getX() + Math.cos(a) * ring, center.getZ() + Math.sin(a) * ring, random);
      }
      at.setDirection(center.toVector().subtract(at.toVector()));
      // The direction points at center, and pitch 0 levels the view.
      at.setPitch(0);
      place(p, at);
      reset(p, GameMode.SURVIVAL);
    }
  }

  @Override boolean freezeOnCountdown() { return true; }
  @Override boolean hunger() { return true; }

  @Override boolean build(Player p, Block b, boolean place) {
    Material m = b.getType();
    if (place) return m == Material.FIRE || m == Material.TNT || m == Material.CRAFTING_TABLE
        || m == Material.COBWEB;
    // Leaves and flowers are matched by name, so every variant with those names counts.
    return m.name().contains("LEAVES") || m == Material.SHORT_GRASS || m == Material.TALL_GRASS
        || m == Material.COBWEB || m == Material.FIRE || m == Material.TNT
        || m == Material.CRAFTING_TABLE || m == Material.FERN || m == Material.DEAD_BUSH
        || m.name().endsWith("_FLOWER");
  }

  @Override void damage(EntityDamageEvent e, Player victim) {
    // Only entity-on-entity hits are cancelled in grace; falls, fire and other damage still apply.
    if (time < cfg().getInt("grace-seconds", 30) && e instanceof EntityDamageByEntityEvent) {
      e.setCancelled(true); // grace period, no PvP yet
    }
  }

  @Override void died(Player p, PlayerDeathEvent e) {
    Player k = p.getKiller();
    out(p, k != null && k != p ? "<gray>was killed by</gray> <white>" + k.getName() + "</white>"
        : "<gray>died</gray>");
    // Only the visual effect of lightning, with no damage or fire.
    world.strikeLightningEffect(p.getLocation());
  }

  @Override Location watchSpot() {
    return center == null ? null : center.clone().add(0, 20, 0);
  }

  @Override void begin() {
    tellAll("<green>Go!</green> <gray>Fighting starts in "
        + cfg().getInt("grace-seconds", 30) + " seconds.</gray>");
  }

  @Override void tick() {
    int grace = cfg().getInt("grace-seconds", 30);
    // Checked with ==, so the title shows on the exact grace second only.
    if (time == grace) titleAll("", "<red>Fighting is on!</red>", Sound.ENTITY_ENDER_DRAGON_GROWL);
    int refillAt = cfg().getInt("refill-seconds", 360);
    // Checked with >= and guarded by refilled, so it runs once at or after refill-seconds.
    if (!refilled && time >= refillAt) {
      refilled = true;
      fill(true);
      titleAll("", "<gold>The chests have been refilled!</gold>", Sound.BLOCK_CHEST_OPEN);
    }
    int shrinkAt = cfg().getInt("shrink-after-seconds", 240);
    if (time == shrinkAt) {
      // changeSize takes the new diameter and a length in ticks; the defaults shrink to a 30-block
      // border over 480 seconds, which is 9600 ticks.
      world.getWorldBorder().changeSize(cfg().getInt("final-radius", 15) * 2.0,
          cfg().getInt("shrink-seconds", 480) * 20L);
      tellAll("<red>The border is closing in!</red>");
    }
  }

  @Override void cleanupRound() {
    chests.clear();
  }

  @Override String describe() {
    // on a map, load the chunks around the middle now so their chests are found
    int cx = center.getBlockX() >> 4, cz = center.getBlockZ() >> 4;
    // Loads a 7 by 7 chunk square around center, but only on a map, since getChunkAt is called
    // inside that check.
    for (int x = cx - 3; x <= cx + 3; x++) {
      for (int z = cz - 3; z <= cz + 3; z++) if (map != null) discover(world.getChunkAt(x, z));
    }
    Location top = world.getHighestBlockAt(center).getLocation();
    return chests.size() + " chests so far (more are found as the map loads), middle "
        + center.getBlockX() + " " + center.getBlockY() + " " + center.getBlockZ()
        + ", highest block there " + top.getBlockY() + " (" + top.getBlock().getType().name().toLowerCase(Locale.ROOT)
        + "), border radius " + radius;
  }

  @Override List<String> sidebar() {
    List<String> out = new ArrayList<>();
    out.add("<gray>Time</gray> <white>" + clock(time) + "</white>");
    out.add("<gray>Alive</gray> <white>" + alive.size() + "</white>");
    // Halving the border's diameter gives its current radius.
    out.add("<gray>Border</gray> <white>" + (int) (world == null ? 0 : world.getWorldBorder().getSize() / 2)
        + "</white>");
    if (map != null) out.add("<gray>Map</gray> <white>" + map.name() + "</white>");
    out.add(" ");
    // players holds everyone who entered, and those no longer in alive are struck through.
    for (UUID u : players.keySet()) {
      out.add(alive.contains(u) ? "<white>" + name(u) + "</white>"
          : "<dark_gray><st>" + name(u) + "</st></dark_gray>");
    }
    return out;
  }

  @Override String barText() {
    int grace = cfg().getInt("grace-seconds", 30);
    if (state != Game.State.RUNNING) return null;
    // During grace the bar counts down the time left, for example 12 seconds at second 18 with the
    // default 30.
    return time < grace
        ? "<green>Grace period</green> <white>" + clock(grace - time) + "</white>"
        : "<gold>Survival Games</gold> <gray>· " + alive.size() + " alive</gray>";
  }

  /** Weighted tiers. Bow, sword and food are never a guarantee. */
  static final class Loot {
    /**
     * A null ench means no enchantment, and level applies only when ench is set.
     */
    private record Entry(Material m, int min, int max, int weight, Enchantment ench, int level) {}

    private static final List<Entry> COMMON = List.of(
        new Entry(Material.WOODEN_SWORD, 1, 1, 6, null, 0),
        new Entry(Material.STONE_SWORD, 1, 1, 5, null, 0),
        new Entry(Material.STONE_AXE, 1, 1, 4, null, 0),
        new Entry(Material.LEATHER_HELMET, 1, 1, 5, null, 0),
        new Entry(Material.LEATHER_CHESTPLATE, 1, 1, 4, null, 0),
        new Entry(Material.LEATHER_LEGGINGS, 1, 1, 4, null, 0),
        new Entry(Material.LEATHER_BOOTS, 1, 1, 5, null, 0),
        new Entry(Material.CHAINMAIL_HELMET, 1, 1, 2, null, 0),
        new Entry(Material.CHAINMAIL_BOOTS, 1, 1, 2, null, 0),
        new Entry(Material.BREAD, 1, 3, 8, null, 0),
        new Entry(Material.APPLE, 1, 3, 7, null, 0),
        new Entry(Material.COOKED_PORKCHOP, 1, 2, 5, null, 0),
        new Entry(Material.CARROT, 1, 4, 6, null, 0),
        new Entry(Material.STICK, 1, 3, 6, null, 0),
        new Entry(Material.FEATHER, 1, 4, 5, null, 0),
        new Entry(Material.FLINT, 1, 3, 4, null, 0),
        new Entry(Material.ARROW, 2, 6, 5, null, 0),
        new Entry(Material.BOW, 1, 1, 2, null, 0),
        new Entry(Material.FISHING_ROD, 1, 1, 3, null, 0),
        new Entry(Material.IRON_INGOT, 1, 2, 3, null, 0),
        new Entry(Material.GOLD_INGOT, 1, 2, 3, null, 0),
        new Entry(Material.COBWEB, 1, 2, 2, null, 0),
        new Entry(Material.SNOWBALL, 2, 8, 3, null, 0),
        new Entry(Material.OAK_PLANKS, 2, 6, 3, null, 0));

    private static final List<Entry> GOOD = List.of(
        new Entry(Material.IRON_SWORD, 1, 1, 4, null, 0),
        new Entry(Material.STONE_SWORD, 1, 1, 4, Enchantment.SHARPNESS, 1),
        new Entry(Material.IRON_AXE, 1, 1, 3, null, 0),
        new Entry(Material.IRON_HELMET, 1, 1, 3, null, 0),
        new Entry(Material.IRON_CHESTPLATE, 1, 1, 2, null, 0),
        new Entry(Material.IRON_LEGGINGS, 1, 1, 2, null, 0),
        new Entry(Material.IRON_BOOTS, 1, 1, 3, null, 0),
        new Entry(Material.CHAINMAIL_CHESTPLATE, 1, 1, 3, null, 0),
        new Entry(Material.CHAINMAIL_LEGGINGS, 1, 1, 3, null, 0),
        new Entry(Material.BOW, 1, 1, 4, null, 0),
        new Entry(Material.ARROW, 4, 10, 5, null, 0),
        new Entry(Material.CROSSBOW, 1, 1, 2, null, 0),
        new Entry(Material.GOLDEN_APPLE, 1, 1, 2, null, 0),
        new Entry(Material.COOKED_BEEF, 2, 4, 5, null, 0),
        new Entry(Material.BAKED_POTATO, 2, 4, 4, null, 0),
        new Entry(Material.DIAMOND, 1, 1, 1, null, 0),
        new Entry(Material.IRON_INGOT, 1, 3, 4, null, 0),
        new Entry(Material.FLINT_AND_STEEL, 1, 1, 2, null, 0),
        new Entry(Material.TNT, 1, 2, 2, null, 0),
        new Entry(Material.ENDER_PEARL, 1, 1, 1, null, 0),
        new Entry(Material.SHIELD, 1, 1, 2, null, 0),
        new Entry(Material.EXPERIENCE_BOTTLE, 1, 3, 2, null, 0));

    static ItemStack roll(Random r, boolean good) {
      // A good chest draws from GOOD when nextInt(3) is 1 or 2, two times in three, and from
      // COMMON otherwise.
      List<Entry> pool = good && r.nextInt(3) != 0 ? GOOD : COMMON;
      int total = 0;
      for (Entry e : pool) total += e.weight;
      // x falls in [0, total), and each entry owns a band as wide as its weight, so in COMMON x 0
      // to 5 gives the wooden sword and 6 to 10 the stone sword.
      int x = r.nextInt(total);
      for (Entry e : pool) {
        x -= e.weight;
        if (x < 0) {
          // The amount is drawn evenly from min to max inclusive, for example 2 to 6 arrows.
          ItemStack it = new ItemStack(e.m, e.min + r.nextInt(e.max - e.min + 1));
          // addUnsafeEnchantment skips the usual level and item checks.
          if (e.ench != null) it.addUnsafeEnchantment(e.ench, e.level);
          return it;
        }
      }
      return new ItemStack(Material.BREAD);
    }
  }
}
