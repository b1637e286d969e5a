/*
 * Runs a sumo round on a single disc. build paints a checkered white and light gray platform with
 * a red rim and sets the fall line four blocks below it, while scan takes the fall line from the
 * map's fall-y value. Only hits from players get through damage, and those keep their knockback
 * without real damage. tick hands out knockback sticks at a set second, removes anyone standing in
 * water and ends the round at max-seconds.
 */
package tech.quavonex.games;

import java.util.ArrayList;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

/** Knockback on a colored platform. Knock your opponent off to win. */
final class Sumo extends QuickGame {

  private int fall = 95;

  Sumo(QuavonexGames plugin, String instance) { super(plugin, "sumo", instance); }

  private int radius() { return cfg().getInt("radius", 8); }

  @Override void build(World w) {
    int r = radius();
    int y = center.getBlockY() - 1;
    for (int x = -r; x <= r; x++) {
      for (int z = -r; z <= r; z++) {
        double d = Math.sqrt(x * x + z * z);
        // Columns farther than r + 0.5 stay untouched; with r = 8 the blocks with 7 < d <= 8.5
        // become the red rim.
        if (d > r + 0.5) continue;
        Material m = d > r - 1 ? Material.RED_CONCRETE
            : ((x + z) % 2 == 0 ? Material.WHITE_CONCRETE : Material.LIGHT_GRAY_CONCRETE);
        w.getBlockAt(center.getBlockX() + x, y, center.getBlockZ() + z).setType(m, false);
      }
    }
    fall = y - 4;
  }

  @Override void scan(World w) {
    fall = map.number("fall-y", center.getBlockY() - 4);
  }

  @Override int fallLine() { return fall; }
  /**
   * With the default radius 8, players start within 6 blocks of center, and never within less than
   * 2.
   */
  @Override double startRadius(int players) { return Math.max(2, radius() - 2); }

  @Override void damage(EntityDamageEvent e, Player victim) {
    if (e instanceof EntityDamageByEntityEvent d
        && d.getDamager() instanceof Player) {
      e.setDamage(0.0001); // knockback stays, damage does not
    } else {
      e.setCancelled(true);
    }
  }

  @Override void begin() {}

  @Override void tick() {
    int sticks = cfg().getInt("sticks-after-seconds", 60);
    if (time == sticks) {
      ItemStack stick = new ItemStack(Material.STICK);
      stick.editMeta(m -> {
        m.addEnchant(Enchantment.KNOCKBACK, 2, true);
        m.displayName(MM.deserialize("<!italic><gold>Knockback stick</gold>"));
      });
      for (Player p : alivePlayers()) p.getInventory().setItem(0, stick.clone());
      titleAll("", "<gold>Knockback sticks!</gold>", Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK);
    }
    for (Player p : alivePlayers()) {
      // Standing in water removes a player on any tick, whatever their height.
      if (p.getLocation().getBlock().getType() == Material.WATER) fell(p);
    }
    if (time >= cfg().getInt("max-seconds", 150)) finish(new ArrayList<>(alive));
  }

  @Override String barText() {
    return state == Game.State.RUNNING
        ? "<red>Sumo</red> <gray>· " + alive.size() + " left ·</gray> <white>" + clock(time) + "</white>"
        : null;
  }
}
