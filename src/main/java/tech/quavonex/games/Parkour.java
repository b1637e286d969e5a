/*
 * Runs an endless parkour round in which each player gets a lane with a quartz pad and a path of
 * coloured blocks that keeps growing ahead of them. prepare builds one pad per player and starts a
 * run on each lane. fastTick works out which path block each player is standing on, moves their
 * progress forward, lengthens the path and clears blocks behind them. A player who drops well
 * below their last block goes through fall, which starts a new run. The lanes map is shared by the
 * per-tick code, the sidebar and winners.
 */
package tech.quavonex.games;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Infinite parkour: blocks are generated ahead as you land, it carries on forever. Fall off and
 * you go back to your pad - your score is how far you got before that happened.
 */
final class Parkour extends Game {

    /**
     * One of these colours is picked at random for each run, and blocks of that colour are the
     * ones later cleared behind the player.
     */
    private static final Material[] BLOCKS = {
        Material.WHITE_CONCRETE, Material.ORANGE_CONCRETE, Material.MAGENTA_CONCRETE, Material.LIGHT_BLUE_CONCRETE,
        Material.YELLOW_CONCRETE, Material.LIME_CONCRETE, Material.PINK_CONCRETE, Material.CYAN_CONCRETE,
        Material.PURPLE_CONCRETE, Material.BLUE_CONCRETE, Material.RED_CONCRETE
    };
    private static final int AHEAD = 4; // keep this many blocks spawned past the player
    /**
     * Lanes are spaced this far apart on X. extend keeps each path within 12 blocks of its own
     * pad, so neighbouring paths stay at least 24 blocks apart.
     */
    private static final int SPACING = 48;

    private static final class Lane {
        final Location pad;
        final List<Block> path = new ArrayList<>();
        Material block = Material.WHITE_CONCRETE;
        /**
         * reached is the index in path of the furthest block stood on this run, best is the
         * highest score over all runs, and runs counts falls.
         */
        int reached, best, runs;

        Lane(Location pad) {
            this.pad = pad;
        }

        int score() {
            return Math.max(0, reached);
        }
    }

    /**
     * Keyed by player UUID. Insertion order follows the order of the players passed to prepare.
     */
    private final Map<UUID, Lane> lanes = new LinkedHashMap<>();
    /**
     * Round length, taken from the minutes setting times 60 and compared against time by tick,
     * over and the bar.
     */
    private int length;

    Parkour(QuavonexGames plugin, String instance) {
        super(plugin, "parkour", instance);
    }

    @Override
    int minPlayers() {
        return Math.max(1, cfg().getInt("min-players", 1));
    }

    private static final int BASE_Y = 100;

    @Override
    World makeWorld() {
        World w = Worlds.empty(plugin, w(id));
        Worlds.rules(w, false, false);
        w.setGameRule(GameRules.ADVANCE_TIME, false);
        w.setGameRule(GameRules.ADVANCE_WEATHER, false);
        w.setGameRule(GameRules.FALL_DAMAGE, false);
        w.setTime(6000);
        return w;
    }

    @Override
    void prepare(List<Player> in) {
        lanes.clear();
        length = cfg().getInt("minutes", 5) * 60;
        for (int i = 0; i < in.size(); i++) {
            Player p = in.get(i);
            // lanes sit well apart so nothing crosses over
            Location pad = new Location(world, i * SPACING + 0.5, BASE_Y, 0.5, 0, 0);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Lays a 3x3 quartz floor at y = 99 and z from -1 to 1, just under the pad.
                    world.getBlockAt(pad.getBlockX() + dx, BASE_Y - 1, dz).setType(Material.QUARTZ_BLOCK, false);
                }
            }
            Lane l = new Lane(pad);
            lanes.put(p.getUniqueId(), l);
            // The run has to exist before the player is placed, so there is path ahead of them as
            // soon as they arrive.
            newRun(l);
            place(p, pad);
            reset(p, GameMode.ADVENTURE);
        }
    }

    @Override
    void begin() {
        tellAll("<gray>Jump as far as you can. Fall and you start again from your pad - the best run in "
                + clock(length) + " wins.</gray>");
    }

    /**
     * Removes the previous path except quartz blocks, so the pad survives. It then seeds the path
     * with the pad's front quartz block at z = 1 as index 0 and adds AHEAD blocks beyond it.
     */
    private void newRun(Lane l) {
        for (Block b : l.path) {
            if (b.getType() != Material.QUARTZ_BLOCK) {
                b.setType(Material.AIR, false);
            }
        }
        l.path.clear();
        l.reached = 0;
        l.block = BLOCKS[random.nextInt(BLOCKS.length)];
        l.path.add(world.getBlockAt(l.pad.getBlockX(), BASE_Y - 1, 1));
        for (int i = 0; i < AHEAD; i++) {
            extend(l);
        }
    }

    /** Grow from the most recent block. Jumps get longer once the run is past its first stretch. */
    private void extend(Lane l) {
        Block last = l.path.getLast();
        // Only checked against 1, so jumps are shorter while the path has fewer than 15 blocks. At
        // size 14 the result is 0, and at size 15 it is 1.
        int hard = Math.min(3, l.path.size() / 15);
        // mostly stay level - sometimes a hop up or down
        int dy = random.nextInt(10) < 3 ? 1 : random.nextInt(10) < 3 ? -1 : 0;
        // Height is held within 30 blocks of BASE_Y either way.
        if (last.getY() > BASE_Y + 30) {
            dy = Math.min(dy, 0);
        }
        if (last.getY() < BASE_Y - 30) {
            dy = Math.max(dy, 0);
        }
        // the biggest jump we ever ask for must stay well inside a jump the player can actually make
        double max = dy > 0 ? 3.2 : dy < 0 ? 4.5 : 4.2;
        if (hard < 1) {
            max -= 1.0; // shorter jumps for the first stretch of each run
        }
        Block next = null;
        for (int tries = 0; tries < 20 && next == null; tries++) {
            int dz = 2 + random.nextInt(3); // always moving forward, a little sideways at most
            // A sideways step of 2 comes up one time in five; otherwise the step is -1, 0 or 1.
            int dx = random.nextInt(5) == 0 ? (random.nextBoolean() ? 2 : -2) : random.nextInt(3) - 1;
            // never drift so far from the lane start that the run wanders into the next player's
            int x = last.getX() + dx;
            if (Math.abs(x - l.pad.getBlockX()) > 12) {
                // Steps back one block toward the pad instead. For example, with the pad at x 48
                // and the last block at 60, dx +2 gives 62, which is 14 away, so x becomes 59.
                x = last.getX() - Integer.signum(x - l.pad.getBlockX());
            }
            // Horizontal distance only. On a level hop, dx 2 with dz 4 gives about 4.47, which is
            // over 4.2 and rejected. Early in a run an up-hop allows 2.2, so only a straight hop
            // of 2 passes.
            double d = Math.sqrt(Math.pow(x - last.getX(), 2) + dz * dz);
            if (d > max || d < 2) {
                continue; // too long to make, or too short to be a jump at all
            }
            next = world.getBlockAt(x, last.getY() + dy, last.getZ() + dz);
        }
        if (next == null) {
            // If all 20 tries fail, the fallback goes straight ahead by 2 at the same height and
            // ignores dy.
            next = world.getBlockAt(last.getX(), last.getY(), last.getZ() + 2);
        }
        next.setType(l.block, false);
        l.path.add(next);
    }

    @Override
    void fastTick(long ticks) {
        // Checks progress only on even ticks.
        if (ticks % 2 != 0) {
            return;
        }
        for (Player p : alivePlayers()) {
            Lane l = lanes.get(p.getUniqueId());
            if (l == null) {
                continue;
            }
            Location at = p.getLocation();
            // The 0.05 offset maps feet resting exactly on a block top, such as y 100.0, to the
            // block below at 99.
            Block under = world.getBlockAt(at.getBlockX(), (int) Math.floor(at.getY() - 0.05), at.getBlockZ());
            // Gives -1 when the block underfoot is not on the path. Only a higher index counts, so
            // stepping back or standing on the pad changes nothing.
            int k = l.path.indexOf(under);
            if (k > l.reached) {
                l.reached = k;
                // Pitch rises by 0.02 per block and reaches its cap of 2.0 at index 60.
                p.playSound(p, Sound.BLOCK_NOTE_BLOCK_PLING, 0.6f, 0.8f + Math.min(1.2f, k * 0.02f));
                // Keeps at least AHEAD blocks after the reached one.
                while (l.path.size() - 1 < l.reached + AHEAD) {
                    extend(l);
                }
                // clear well behind the player so old hops aren't standable after you've moved on
                for (int i = 1; i < l.reached - 3 && i < l.path.size(); i++) {
                    if (l.path.get(i).getType() == l.block) {
                        l.path.get(i).setType(Material.AIR, false);
                    }
                }
                l.best = Math.max(l.best, l.score());
            }
            // fallen off the side of the run - back to your pad
            Block cur = l.path.get(Math.max(0, l.reached));
            // Falling more than 5 blocks below the furthest block reached ends the run.
            if (at.getY() < cur.getY() - 5) {
                fall(p, l);
            }
        }
    }

    /**
     * Records the finished run in best and runs, shows the score, then rebuilds the path and
     * returns the player to their pad.
     */
    private void fall(Player p, Lane l) {
        int s = l.score();
        l.best = Math.max(l.best, s);
        l.runs++;
        title(p, "<red>" + s + "</red>", "<gray>best</gray> <white>" + l.best + "</white>", Sound.ENTITY_VILLAGER_NO);
        newRun(l);
        place(p, l.pad);
    }

    @Override
    void tick() {
        for (Player p : alivePlayers()) {
            Lane l = lanes.get(p.getUniqueId());
            if (l != null) {
                p.sendActionBar(MM.deserialize("<aqua>Run</aqua> <white>" + l.score()
                        + "</white> <gray>· best</gray> <white>" + l.best + "</white> <gray>· "
                        + clock(length - time) + "</gray>"));
            }
        }
        int left = length - time;
        // Warns only when exactly 60 or 10 units remain.
        if (left == 60 || left == 10) {
            titleAll("", "<gold>" + (left == 60 ? "1 minute" : "10 seconds") + " left!</gold>",
                    Sound.BLOCK_NOTE_BLOCK_HAT);
        }
    }

    @Override
    boolean over() {
        return time >= length || alive.isEmpty();
    }

    @Override
    Collection<UUID> winners() {
        // The winning score is the larger of best and the current score. Every alive player who
        // ties it wins, and a top score of 0 gives no winners.
        int best = 0;
        for (UUID u : alive) {
            Lane l = lanes.get(u);
            if (l != null) {
                best = Math.max(best, Math.max(l.best, l.score()));
            }
        }
        List<UUID> out = new ArrayList<>();
        if (best > 0) {
            for (UUID u : alive) {
                Lane l = lanes.get(u);
                if (l != null && Math.max(l.best, l.score()) == best) {
                    out.add(u);
                }
            }
        }
        return out;
    }

    @Override
    boolean freezeOnCountdown() {
        return true;
    }

    @Override
    int countdownSeconds() {
        return cfg().getInt("countdown", 5);
    }

    @Override
    void damage(EntityDamageEvent e, Player victim) {
        // All damage is cancelled; falling is handled by the height check in fastTick instead.
        e.setCancelled(true);
    }

    /** Above and behind the first lane's pad. */
    @Override
    Location watchSpot() {
        // A fixed spot near the first lane's pad; it is null until the world exists.
        return world == null ? null
                : new Location(world, 0.5, BASE_Y + 12, -6.5, 0, 30);
    }

    @Override
    void left(Player p) {
        // Without a lane, the player is skipped by fastTick and tick and is left out of the
        // sidebar.
        lanes.remove(p.getUniqueId());
    }

    @Override
    void cleanupRound() {
        lanes.clear();
    }

    @Override
    List<String> sidebar() {
        List<String> out = new ArrayList<>();
        out.add("<gray>Time left</gray> <white>" + clock(length - time) + "</white>");
        out.add(" ");
        List<UUID> order = new ArrayList<>(lanes.keySet());
        // Sorts highest first by the larger of best and current score; only the top 10 are shown.
        order.sort((a, b) -> Integer.compare(Math.max(lanes.get(b).best, lanes.get(b).score()),
                Math.max(lanes.get(a).best, lanes.get(a).score())));
        for (UUID u : order.subList(0, Math.min(10, order.size()))) {
            Lane l = lanes.get(u);
            out.add("<white>" + name(u) + "</white> <yellow>" + Math.max(l.best, l.score()) + "</yellow>");
        }
        return out;
    }

    @Override
    String barText() {
        return state == State.RUNNING
                ? "<aqua>Infinite Parkour</aqua> <gray>·</gray> <white>" + clock(length - time) + "</white>" : null;
    }

    @Override
    float barProgress() {
        // Shows the fraction of time left, and reports full when length is zero or less so there
        // is no division by zero.
        return length <= 0 ? 1f : (float) (length - time) / length;
    }
}
