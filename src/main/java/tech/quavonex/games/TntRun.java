/*
 * Runs a TNT Run round: players stand on floors of sand or gravel laid over TNT, and each floor
 * block a player stands on drops out shortly afterwards. The arena is either built as stacked
 * circular layers or scanned from a premade map, and both paths fill `floor` and `lowest`.
 * `fastTick` marks the blocks under each player with a deadline in `going` and clears the ones
 * whose deadline has passed, together with the TNT beneath them. `rebuild` puts back whatever was
 * removed. Double-jump feathers are counted in `jumps`, and a 15-tick cooldown is checked against
 * `now`, which `fastTick` sets.
 */
package tech.quavonex.games;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

final class TntRun extends QuickGame {

    /**
     * Floor material for each built layer, picked by layer index modulo four, so layers 0 to 3 get
     * sand, red sand, gravel and sand again.
     */
    private static final Material[] TOPS = {Material.SAND, Material.RED_SAND,
            Material.GRAVEL, Material.SAND};

    /**
     * Top-block locations that can drop; they are created from whole-number coordinates so that
     * the locations built from player positions in `fastTick` match them as keys.
     */
    private final Set<Location> floor = new HashSet<>();
    /**
     * Floor block location mapped to the tick at which it disappears.
     */
    private final Map<Location, Long> going = new HashMap<>();
    /** What each floor block of a premade map was made of, so rebuild puts the same back. */
    private final Map<Location, Material> mapTops = new HashMap<>();
    /** Floor blocks of a premade map that had TNT under them. */
    private final Set<Location> mapTnt = new HashSet<>();
    /**
     * Double jumps each player has left.
     */
    private final Map<UUID, Integer> jumps = new HashMap<>();
    /**
     * Tick of each player's last double jump, used for the cooldown.
     */
    private final Map<UUID, Long> jumpedAt = new HashMap<>();
    /**
     * Y of the lowest floor layer; `fallLine` puts the elimination height five blocks below it.
     */
    private int lowest = 80;
    /**
     * Snapshot of the alive players from the last tick on which someone was still alive, so
     * `winners` can still name them when the final players drop out together.
     */
    private List<UUID> lastStanding = List.of();
    /**
     * Tick count last passed to `fastTick`.
     */
    private long now;

    TntRun(QuavonexGames plugin, String instance) { super(plugin, "tntrun", instance); }

    @Override
    List<String> worldNames() { return List.of(w("tntrun_game")); }

    private int radius() { return cfg().getInt("radius", 16); }

    @Override
    void build(World w) {
        floor.clear();
        int r = radius();
        int layers = Math.max(1, cfg().getInt("layers", 3));
        int gap = Math.max(4, cfg().getInt("layer-gap", 8));
        for (int layer = 0; layer < layers; layer++) {
            // Layers go downward from one block below the centre. With centre Y 100 and gap 8,
            // three layers sit at Y 99, 91 and 83.
            int y = center.getBlockY() - 1 - layer * gap;
            Material top = TOPS[layer % TOPS.length];
            for (int x = -r - 1; x <= r + 1; x++)
                for (int z = -r - 1; z <= r + 1; z++) {
                    double d = Math.sqrt(x * x + z * z);
                    int bx = center.getBlockX() + x, bz = center.getBlockZ() + z;
                    // Columns inside the radius become floor with TNT under them. A ring up to 1.6
                    // blocks beyond the radius becomes a wall, and corners farther out stay
                    // untouched.
                    if (d <= r) {
                        w.getBlockAt(bx, y, bz).setType(top, false);
                        w.getBlockAt(bx, y - 1, bz).setType(Material.TNT, false);
                        floor.add(new Location(w, bx, y, bz));
                    } else if (d <= r + 1.6) {
                        // The top layer gets a wall 16 blocks high whose parts above dy 3 are
                        // barrier. Lower layers get glass reaching up to two blocks below the next
                        // floor.
                        int high = layer == 0 ? 16 : gap - 2;
                        for (int dy = -1; dy <= high; dy++)
                            w.getBlockAt(bx, y + dy, bz).setType(
                                    layer <= 0 && dy > 3 ? Material.BARRIER
                                            : Material.LIGHT_BLUE_STAINED_GLASS, false);
                    }
                }
            // Layers are built top to bottom, so this ends up holding the Y of the bottom layer.
            lowest = y;
        }
    }

    @Override
    void scan(World w) {
        floor.clear();
        mapTops.clear();
        mapTnt.clear();
        int r = map.radius(40);
        int cy = center.getBlockY();
        // Starts at the centre height and only goes lower, so a map with no sand or gravel leaves
        // the fall line five blocks below the centre.
        lowest = cy;
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++)
                for (int y = cy - 40; y <= cy + 5; y++) {
                    Block b = w.getBlockAt(center.getBlockX() + x, y, center.getBlockZ() + z);
                    if (b.getType() == Material.SAND || b.getType() == Material.RED_SAND
                            || b.getType() == Material.GRAVEL) {
                        floor.add(b.getLocation());
                        mapTops.put(b.getLocation(), b.getType());
                        // Records which floor blocks had TNT under them, so `rebuild` only puts
                        // TNT back where the map had it.
                        if (b.getRelative(0, -1, 0).getType() == Material.TNT)
                            mapTnt.add(b.getLocation());
                        lowest = Math.min(lowest, y);
                    }
                }
    }

    @Override
    void rebuild() {
        for (Location l : floor) {
            // Recovers the layer index from the Y coordinate so the refill uses the same material.
            // With centre 100 and gap 8, Y 91 gives (99 - 91) / 8 = 1, which is RED_SAND. A map's
            // floor gets back what the scan found.
            int layer = Math.max(0, (center.getBlockY() - 1 - l.getBlockY())
                    / Math.max(4, cfg().getInt("layer-gap", 8)));
            Material top = map != null ? mapTops.getOrDefault(l, Material.SAND)
                    : TOPS[layer % TOPS.length];
            // Only empty spots are refilled; blocks that never dropped stay as they are.
            if (l.getBlock().getType().isAir()) l.getBlock().setType(top, false);
            Block under = l.getBlock().getRelative(0, -1, 0);
            if ((map == null || mapTnt.contains(l)) && under.getType().isAir())
                under.setType(Material.TNT, false);
        }
        // Pending drops are discarded, so blocks marked before the rebuild do not vanish from the
        // refilled floor.
        going.clear();
    }

    @Override
    int fallLine() { return lowest - 5; }

    @Override
    String describe() {
        return floor.size() + " floor blocks, out below Y " + fallLine();
    }

    /**
     * Players start four blocks inside the floor's edge, but never less than three blocks from the
     * centre.
     */
    @Override
    double startRadius(int players) { return Math.max(3, radius() - 4); }

    /**
     * All damage is cancelled; players are only eliminated by falling below the fall line.
     */
    @Override
    void damage(EntityDamageEvent e, Player victim) { e.setCancelled(true); }

    @Override
    void kit(Player p) {
        int n = cfg().getInt("double-jumps", 3);
        jumps.put(p.getUniqueId(), n);
        // The feather's stack size shows the number of jumps left; with zero jumps, no feather is
        // given.
        if (n > 0) p.getInventory().setItem(0, feather(n));
    }

    private ItemStack feather(int n) {
        // A stack needs at least one item, so the count is clamped to 1.
        ItemStack f = new ItemStack(Material.FEATHER, Math.max(1, n));
        f.editMeta(m -> m.displayName(
                MM.deserialize("<!italic><white>Double jump</white> <gray>(right-click)</gray>")));
        return f;
    }

    @Override
    void interact(PlayerInteractEvent e) {
        Player p = e.getPlayer();
        if (e.getItem() == null || e.getItem().getType() != Material.FEATHER) return;
        // Pressure-plate and tripwire interactions are ignored. Any other use of a feather is
        // cancelled, even by players who are not in the round.
        if (e.getAction() == Action.PHYSICAL) return;
        e.setCancelled(true);
        if (!playing(p)) return;
        int n = jumps.getOrDefault(p.getUniqueId(), 0);
        long last = jumpedAt.getOrDefault(p.getUniqueId(), 0L);
        // Needs at least one jump left and 15 ticks since the last one. A first jump compares
        // against 0, so it passes once the tick count reaches 15.
        if (n <= 0 || now - last < 15) return;
        jumps.put(p.getUniqueId(), n - 1);
        jumpedAt.put(p.getUniqueId(), now);
        // Launches the player forward along the flattened look direction at 0.7 and upward at
        // 0.95, and resets fall distance.
        p.setVelocity(p.getLocation().getDirection().setY(0).normalize()
                .multiply(0.7).setY(0.95));
        p.setFallDistance(0);
        p.playSound(p, Sound.ENTITY_BAT_TAKEOFF, 1.0f, 1.4f);
        // Replaces the feather with a smaller stack, or empties the slot when the last jump is
        // used.
        p.getInventory().setItem(0, n - 1 > 0 ? feather(n - 1) : null);
    }

    @Override
    void fastTick(long ticks) {
        now = ticks;
        if (!alive.isEmpty()) lastStanding = new ArrayList<>(alive);
        int delay = Math.max(1, cfg().getInt("drop-delay-ticks", 8));
        for (Player p : alivePlayers()) {
            Location l = p.getLocation();
            // The 0.05 offset picks the block under the feet. A player standing at Y 100.0 gives
            // floor(99.95) = 99, the top block.
            int y = (int) Math.floor(l.getY() - 0.05);
            // Checks the four corners of a 0.6-wide box around the feet, so a player standing over
            // an edge marks every block they overlap.
            for (double dx : new double[]{-0.3, 0.3})
                for (double dz : new double[]{-0.3, 0.3}) {
                    Location b = new Location(world, Math.floor(l.getX() + dx), y,
                            Math.floor(l.getZ() + dz));
                    // `putIfAbsent` keeps the first deadline, so standing still does not postpone
                    // a block's drop.
                    if (floor.contains(b) && !b.getBlock().getType().isAir())
                        going.putIfAbsent(b, ticks + delay);
                }
        }
        Iterator<Map.Entry<Location, Long>> it = going.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Location, Long> e = it.next();
            // Entries whose deadline has not yet come are kept for a later tick.
            if (e.getValue() > ticks) continue;
            Block b = e.getKey().getBlock();
            b.setType(Material.AIR, false);
            Block under = b.getRelative(0, -1, 0);
            if (under.getType() == Material.TNT) under.setType(Material.AIR, false);
            it.remove();
        }
    }

    @Override
    void tick() {
        for (Player p : alivePlayers())
            p.sendActionBar(MM.deserialize("<gray>Double jumps</gray> <white>"
                    + jumps.getOrDefault(p.getUniqueId(), 0) + "</white> <gray>· "
                    + alive.size() + " left</gray>"));
        // When the time limit is reached, every player still alive wins.
        if (time >= cfg().getInt("max-seconds", 300)) finish(new ArrayList<>(alive));
    }

    @Override
    Collection<UUID> winners() {
        // When a round that began with at least two players ends with nobody alive, the last
        // snapshot of survivors wins, minus anyone who has since left the round.
        if (alive.isEmpty() && startedWith >= 2) {
            List<UUID> out = new ArrayList<>();
            for (UUID u : lastStanding) if (players.containsKey(u)) out.add(u);
            return out;
        }
        return new ArrayList<>(alive);
    }

    @Override
    void begin() {
        going.clear();
        lastStanding = List.of();
    }

    @Override
    void cleanupRound() {
        going.clear();
        jumps.clear();
        jumpedAt.clear();
        lastStanding = List.of();
    }

    @Override
    void left(Player p) { jumps.remove(p.getUniqueId()); jumpedAt.remove(p.getUniqueId()); }

    @Override
    String barText() {
        return state == State.RUNNING ? "<red>TNT Run</red> <gray>· " + alive.size()
                + " left ·</gray> <white>" + clock(time) + "</white>" : null;
    }
}
