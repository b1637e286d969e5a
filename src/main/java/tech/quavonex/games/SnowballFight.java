package tech.quavonex.games;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Snowball Fight: every snowball hit or fall costs a life, and a player with
 * no lives left is out. At the time limit, whoever has the most lives left wins.
 */
final class SnowballFight extends QuickGame {

    /**
     * Filled by kit() at the start of each round and cleared in cleanupRound().
     */
    private final Map<UUID, Integer> lives = new HashMap<>();
    /** When each player was last hit, for a short hit cooldown. */
    private final Map<UUID, Long> hitAt = new HashMap<>();
    /**
     * Replaced by build() or scan() before a round uses it.
     */
    private int fall = 90;

    SnowballFight(QuavonexGames plugin, String instance) {
        super(plugin, "snowball", instance);
    }

    private int radius() { return cfg().getInt("radius", 20); }

    @Override
    void build(World w) {
        // One below the centre, so the floor is under the players' feet.
        int r = radius(), y = center.getBlockY() - 1;
        int cx = center.getBlockX(), cz = center.getBlockZ();

        // A round snow floor speckled with packed ice, ringed by a packed ice wall
        // capped with barrier.
        for (int x = -r - 1; x <= r + 1; x++) {
            for (int z = -r - 1; z <= r + 1; z++) {
                // Inside r is floor; between r and r + 1.2 is the wall ring. With r = 20 the wall
                // takes blocks 20 to 21.2 out, within the loop's reach of 21.
                double d = Math.sqrt(x * x + z * z);
                if (d <= r) {
                    // About one block in nine is packed ice.
                    w.getBlockAt(cx + x, y, cz + z).setType(random.nextInt(9) == 0 ? Material.PACKED_ICE : Material.SNOW_BLOCK, false);
                } else if (d <= r + 1.2) {
                    w.getBlockAt(cx + x, y, cz + z).setType(Material.PACKED_ICE, false);
                    // Three packed ice layers over the ring, then a barrier on top.
                    for (int dy = 1; dy <= 4; dy++) w.getBlockAt(cx + x, y + dy, cz + z).setType(dy == 4 ? Material.BARRIER : Material.PACKED_ICE, false);
                }
            }
        }

        // Low snow walls scattered about for cover.
        for (int i = 0; i < cfg().getInt("forts", 14); i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // The max keeps nextInt's bound positive for small radii. With r = 20, forts sit 4 to
            // 16 blocks out.
            double d = 4 + random.nextInt(Math.max(1, r - 7));
            int fx = cx + (int) (Math.cos(angle) * d), fz = cz + (int) (Math.sin(angle) * d);
            // Each fort is 3 to 5 blocks long and 2 high.
            int len = 3 + random.nextInt(3);
            boolean alongX = random.nextBoolean();
            for (int k = 0; k < len; k++) {
                for (int dy = 0; dy < 2; dy++) {
                    w.getBlockAt(fx + (alongX ? k : 0), y + 1 + dy, fz + (alongX ? 0 : k)).setType(Material.SNOW_BLOCK, false);
                }
            }
        }
        // Four below the floor, or five below the centre.
        fall = y - 4;
    }

    @Override
    void scan(World w) {
        // Loaded maps give their own fall line, defaulting to six below the centre.
        fall = map.number("fall-y", center.getBlockY() - 6);
    }

    @Override
    int fallLine() { return fall; }

    /** Players start a little inside the wall. */
    @Override
    double startRadius(int players) { return Math.max(4, radius() - 4); }

    @Override
    void kit(Player p) {
        lives.put(p.getUniqueId(), cfg().getInt("lives", 4));
        p.getInventory().setItem(0, new ItemStack(Material.SNOWBALL, 16));
    }

    @Override
    void begin() { hitAt.clear(); }

    @Override
    void damage(EntityDamageEvent e, Player victim) {
        // Snowball hits go through with next to no damage; anything else is cancelled.
        if (e instanceof EntityDamageByEntityEvent d && d.getDamager() instanceof Snowball) {
            // The damage is kept above zero instead of cancelling, so the hit still goes through.
            e.setDamage(0.0001);
        } else {
            e.setCancelled(true);
        }
    }

    @Override
    void projectile(ProjectileHitEvent e) {
        if (!(e.getEntity() instanceof Snowball) || !(e.getEntity().getShooter() instanceof Player by)) return;
        if (!(e.getHitEntity() instanceof Player victim) || !playing(by) || !playing(victim) || by.equals(victim)) return;
        long now = System.currentTimeMillis();
        // A player can lose at most one life per 600 ms. A first hit always counts, since the
        // default is 0.
        if (now - hitAt.getOrDefault(victim.getUniqueId(), 0L) < 600) return;
        hitAt.put(victim.getUniqueId(), now);
        // The snowball pushes them already; we just take a life and let them know it.
        int remaining = lives.merge(victim.getUniqueId(), -1, Integer::sum);
        victim.playSound(victim, Sound.ENTITY_PLAYER_HURT_FREEZE, 1, 1);
        by.playSound(by, Sound.ENTITY_ARROW_HIT_PLAYER, 0.8f, 1.2f);
        victim.sendActionBar(MM.deserialize("<aqua>Hit by " + by.getName() + "!</aqua> <gray>"
                + Math.max(0, remaining) + " " + (remaining == 1 ? "life" : "lives") + " left</gray>"));
        if (remaining <= 0) out(victim, "<gray>was snowed under by</gray> <white>" + by.getName() + "</white>");
    }

    @Override
    void fell(Player p) {
        // A fall costs a life, then it's back into the fight.
        int remaining = lives.merge(p.getUniqueId(), -1, Integer::sum);
        if (remaining <= 0) {
            out(p, "<gray>fell out</gray>");
            return;
        }
        // Respawns at a one-point ring, shifted randomly by -2 to 2 blocks on x and z.
        place(p, ring(1, startRadius(1)).getFirst().add(random.nextInt(5) - 2, 0, random.nextInt(5) - 2));
        p.sendActionBar(MM.deserialize("<red>You fell - " + remaining + " " + (remaining == 1 ? "life" : "lives") + " left</red>"));
    }

    @Override
    void tick() {
        // Ammo: when time is even, up to two snowballs each, to at most sixteen.
        if (time % 2 == 0) {
            for (Player p : alivePlayers()) {
                int have = 0;
                // Counts snowballs across every stack in the inventory.
                for (ItemStack it : p.getInventory().getContents()) if (it != null && it.getType() == Material.SNOWBALL) have += it.getAmount();
                if (have < 16) p.getInventory().addItem(new ItemStack(Material.SNOWBALL, Math.min(2, 16 - have)));
            }
        }

        // At the time limit, the players with the most lives win.
        if (time >= cfg().getInt("max-seconds", 180)) finish(winners());
    }

    @Override
    Collection<UUID> winners() {
        // Most lives left, and if that ever still ties, let them both have it.
        int best = 0;
        for (UUID u : alive) best = Math.max(best, lives.getOrDefault(u, 0));
        List<UUID> out = new ArrayList<>();
        for (UUID u : alive) if (lives.getOrDefault(u, 0) == best) out.add(u);
        return out;
    }

    @Override
    void cleanupRound() {
        lives.clear();
        hitAt.clear();
    }

    @Override
    List<String> sidebar() {
        List<String> out = new ArrayList<>();
        out.add("<gray>Time left</gray> <white>" + clock(cfg().getInt("max-seconds", 180) - time) + "</white>");
        out.add(" ");
        for (UUID u : players.keySet()) {
            out.add(alive.contains(u)
                    ? "<white>" + name(u) + "</white> <aqua>" + "❄".repeat(Math.max(0, Math.min(8, lives.getOrDefault(u, 0)))) + "</aqua>"
                    : "<dark_gray>" + name(u) + "</dark_gray>");
        }
        return out;
    }

    @Override
    String barText() {
        // No bar text outside a running round.
        return state == Game.State.RUNNING
                ? "<aqua>Snowball Fight</aqua> <gray>· " + alive.size() + " left ·</gray> <white>" + clock(cfg().getInt("max-seconds", 180) - time) + "</white>"
                : null;
    }
}
