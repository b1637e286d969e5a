package tech.quavonex.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Shared frame for the short arena rounds. The arena is either built in an empty world or copied
 * from a saved map.
 */
abstract class QuickGame extends Game {

    /** The centre of this round's arena. */
    protected Location center;

    QuickGame(QuavonexGames plugin, String id, String instance) {
        super(plugin, id, instance);
    }

    @Override
    boolean loops() {
        return true;
    }

    @Override
    boolean freezeOnCountdown() {
        return true;
    }

    @Override
    int countdownSeconds() {
        return cfg().getInt("countdown", 5);
    }

    /** Build the arena in an empty world when no map was chosen. */
    abstract void build(World w);

    /** Hook for reading a copied map after it is loaded. */
    void scan(World w) {
    }

    /** Copies the chosen map or builds a fresh arena, then adds the waiting box above the center. */
    @Override
    World makeWorld() throws Exception {
        // With no map chosen, the arena is built instead of copied.
        map = chooseMap();
        World w;
        if (map != null) {
            w = Worlds.copy(plugin, worldNames().getFirst(), map.folder());
            // The map may set its own centre. Without one it is 0.5, 100, 0.5.
            center = map.center(w, new Location(w, 0.5, 100, 0.5));
            Worlds.rules(w, false, false);
            scan(w);
        } else {
            w = Worlds.empty(plugin, worldNames().getFirst());
            Worlds.rules(w, false, false);
            center = new Location(w, 0.5, 100, 0.5);
            build(w);
        }
        w.setTime(6000);
        w.setGameRule(GameRules.ADVANCE_TIME, false);
        w.setGameRule(GameRules.ADVANCE_WEATHER, false);
        w.setSpawnLocation(center);
        // This must come after center is set: watchSpot depends on it and returns null before.
        waitBox(w);
        return w;
    }

    /** A glass box at the watch spot, capped with barriers. */
    private void waitBox(World w) {
        Location b = watchSpot();
        // y is one block below the watch spot, so the floor sits just under the spot.
        int x = b.getBlockX(), y = b.getBlockY() - 1, z = b.getBlockZ();
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                // A 9x9 box: the outer ring is glass wall, the inner floor is stained glass, three
                // rows of air are cleared even inside a copied map, and barriers form the roof.
                boolean edge = Math.abs(dx) == 4 || Math.abs(dz) == 4;
                w.getBlockAt(x + dx, y, z + dz)
                        .setType(edge ? Material.GLASS : Material.WHITE_STAINED_GLASS, false);
                for (int dy = 1; dy <= 3; dy++) {
                    w.getBlockAt(x + dx, y + dy, z + dz).setType(edge ? Material.GLASS : Material.AIR, false);
                }
                w.getBlockAt(x + dx, y + 4, z + dz).setType(Material.BARRIER, false);
            }
        }
    }

    @Override
    Location watchSpot() {
        return center == null ? null
                : center.clone().add(0, cfg().getInt("watch-height", 18), 0);
    }

    /** Spawn positions - the map's own, or a ring around the center. */
    protected List<Location> ring(int n, double r) {
        // Map spawns are reused round-robin, so with fewer spots than players some players share a
        // spot.
        List<Location> fixed = map == null ? List.of() : map.spawns(world);
        List<Location> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Location at;
            if (!fixed.isEmpty()) {
                at = fixed.get(i % fixed.size()).clone();
            } else {
                // Spawns are evenly spaced; n = 4 gives 0°, 90°, 180° and 270°.
                double a = 2 * Math.PI * i / Math.max(1, n);
                at = center.clone().add(Math.cos(a) * r, 0, Math.sin(a) * r);
            }
            // everyone looks toward the middle, so it's a fair start on any map
            at.setDirection(center.toVector().subtract(at.toVector()));
            // Pitch is levelled, since the direction toward the centre may tilt when heights
            // differ.
            at.setPitch(0);
            out.add(at);
        }
        return out;
    }

    @Override
    void prepare(List<Player> in) {
        // A map's own spawn-radius overrides the computed one, which is rounded to whole blocks as
        // the default.
        double r = map != null ? map.number("spawn-radius", (int) Math.round(startRadius(in.size())))
                : startRadius(in.size());
        List<Location> spots = ring(in.size(), r);
        for (int i = 0; i < in.size(); i++) {
            Player p = in.get(i);
            place(p, spots.get(i));
            reset(p, mode());
            kit(p);
        }
    }

    GameMode mode() {
        return GameMode.ADVENTURE;
    }

    /** One line on where the middle is and where falling out stops counting. */
    @Override
    String describe() {
        return "middle " + center.getBlockX() + " " + center.getBlockY() + " " + center.getBlockZ()
                + " on " + center.getBlock().getRelative(0, -1, 0).getType().name().toLowerCase(Locale.ROOT)
                + ", out below Y " + fallLine();
    }

    abstract double startRadius(int count);

    void kit(Player p) {
    }

    @Override
    List<String> sidebar() {
        List<String> out = new ArrayList<>();
        out.add("<gray>Round time</gray> <white>" + clock(time) + "</white>");
        out.add("<gray>Players left</gray> <white>" + alive.size() + "</white>");
        out.add(" ");
        for (UUID u : players.keySet()) {
            // Players who are out stay listed but greyed.
            out.add(alive.contains(u) ? "<white>" + name(u) + "</white>" : "<dark_gray>" + name(u) + "</dark_gray>");
        }
        return out;
    }
}
