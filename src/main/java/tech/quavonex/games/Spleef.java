/*
 * Runs a spleef round on snow floors. build generates two stacked snow discs ringed by glass
 * walls, while scan instead records the snow blocks already present around the center of a map;
 * either way the floor set and lowest are filled, and fallLine puts the out line four blocks below
 * the lowest snow. Players may break only tracked snow, with an unbreakable shovel, and sometimes
 * gain snowballs whose hits only push. begin copies the floor into a shuffled melt queue, which
 * tick drains ever faster once the melt time passes, and max-seconds ends the round with every
 * survivor.
 */
package tech.quavonex.games;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

/** Dig the snow floor away under the others; whoever falls below the line is out. */
final class Spleef extends QuickGame {

  /**
   * Every arena snow location; rebuild restores exactly these, and breaking is accepted only for
   * blocks in this set.
   */
  private final Set<Location> floor = new HashSet<>();
  /**
   * Melt queue filled by begin; tick takes from its end, so the shuffle decides which blocks melt
   * first.
   */
  private final List<Location> left = new ArrayList<>();
  private int lowest = 90;

  Spleef(QuavonexGames plugin, String instance) { super(plugin, "spleef", instance); }

  @Override void build(World w) {
    floor.clear();
    int r = cfg().getInt("radius", 14);
    for (int layer = 0; layer < 2; layer++) {
      // Layer 0 lies one block under center and layer 1 ten blocks lower, so with center Y 100 the
      // floors are at 99 and 89.
      int y = center.getBlockY() - 1 - layer * 10;
      for (int x = -r - 1; x <= r + 1; x++) {
        for (int z = -r - 1; z <= r + 1; z++) {
          double d = Math.sqrt(x * x + z * z);
          // Blocks within r become snow, and those with r < d <= r + 1.2 form a glass wall four
          // blocks high (dy 0 to 3) around each floor.
          if (d <= r) {
            Block b = w.getBlockAt(center.getBlockX() + x, y, center.getBlockZ() + z);
            b.setType(Material.SNOW_BLOCK, false);
            floor.add(b.getLocation());
          } else if (d <= r + 1.2) {
            for (int dy = 0; dy <= 3; dy++) {
              w.getBlockAt(center.getBlockX() + x, y + dy, center.getBlockZ() + z)
                  .setType(Material.BLUE_STAINED_GLASS, false);
            }
          }
        }
      }
      // Overwritten on each layer pass, so it ends as the lower floor's Y; for center Y 100 that
      // is 89, and fallLine gives 85.
      lowest = y;
    }
  }

  @Override void scan(World w) {
    floor.clear();
    int r = map.radius(40);
    int cy = center.getBlockY();
    // Starting at the center Y means a map with no snow in range keeps lowest there, giving an out
    // line at center Y minus 4.
    lowest = cy;
    for (int x = -r; x <= r; x++) {
      for (int z = -r; z <= r; z++) {
        // Only snow from 30 below to 5 above the center counts as floor.
        for (int y = cy - 30; y <= cy + 5; y++) {
          Block b = w.getBlockAt(center.getBlockX() + x, y, center.getBlockZ() + z);
          if (b.getType() == Material.SNOW_BLOCK) {
            floor.add(b.getLocation());
            lowest = Math.min(lowest, y);
          }
        }
      }
    }
    plugin.getLogger().info("Spleef map " + map.name() + ": " + floor.size() + " snow blocks");
  }

  @Override void rebuild() {
    for (Location l : floor) {
      if (l.getBlock().getType() != Material.SNOW_BLOCK) l.getBlock().setType(Material.SNOW_BLOCK, false);
    }
  }

  @Override int fallLine() { return lowest - 4; }
  @Override String describe() { return floor.size() + " snow blocks, out below Y " + fallLine(); }

  @Override GameMode mode() { return GameMode.SURVIVAL; }
  @Override boolean drops() { return false; }
  @Override double startRadius(int players) { return Math.max(3, cfg().getInt("radius", 14) - 3); }

  @Override void kit(Player p) {
    ItemStack s = new ItemStack(Material.DIAMOND_SHOVEL);
    s.editMeta(m -> {
      m.setUnbreakable(true);
      m.addEnchant(Enchantment.EFFICIENCY, 5, true);
      m.displayName(MM.deserialize("<!italic><aqua>Spleef shovel</aqua>"));
    });
    p.getInventory().setItem(0, s);
  }

  @Override boolean build(Player p, Block b, boolean place) {
    if (place) return false;
    // Placing is always refused, and breaking is accepted only for a snow block that is still in
    // the tracked floor.
    if (b.getType() != Material.SNOW_BLOCK || !floor.contains(b.getLocation())) return false;
    // about half of the broken floor blocks give a snowball
    if (random.nextInt(2) == 0) p.getInventory().addItem(new ItemStack(Material.SNOWBALL));
    return true;
  }

  @Override void damage(EntityDamageEvent e, Player victim) {
    if (e instanceof EntityDamageByEntityEvent d
        && d.getDamager() instanceof Snowball) {
      // snowball hits keep their knockback but do no real damage
      e.setDamage(0.0001);
    } else {
      // All other damage, falls included, is cancelled.
      e.setCancelled(true);
    }
  }

  @Override void begin() {
    left.clear();
    left.addAll(floor);
    Collections.shuffle(left, random);
  }

  @Override void tick() {
    int melt = cfg().getInt("melt-after-seconds", 90);
    if (time == melt) titleAll("", "<gold>The floor is melting!</gold>", Sound.BLOCK_FIRE_EXTINGUISH);
    if (time > melt) {
      // With the defaults 90 and 6, second 120 melts 6 + 3 = 9 blocks.
      int n = cfg().getInt("melt-per-second", 6) + (time - melt) / 10; // melts faster over time
      // Blocks already dug out still use up one of the n removals, and the loop stops early once
      // the queue is empty.
      for (int i = 0; i < n && !left.isEmpty(); i++) {
        Location l = left.removeLast();
        if (l.getBlock().getType() == Material.SNOW_BLOCK) l.getBlock().setType(Material.AIR, false);
      }
    }
    if (time >= cfg().getInt("max-seconds", 240)) finish(new ArrayList<>(alive));
  }

  @Override String barText() {
    return state == Game.State.RUNNING
        ? "<aqua>Spleef</aqua> <gray>· " + alive.size() + " left ·</gray> <white>" + clock(time) + "</white>"
        : null;
  }
}
