package tech.quavonex.games;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A map for a game: a folder under {@code maps/<game>/} containing
 * {@code region/}, optionally with an entry in the config
 * ({@code maps.<game>.<name>}). Two kinds of map both land here:
 * <ul>
 *   <li><b>Configured</b> - a config entry whose {@code folder} (default: its
 *       name) holds the world; it may set credit, radius, centre, spawns and
 *       other numbers, and can be disabled.</li>
 *   <li><b>Bare</b> - any other folder directly under {@code maps/<game>/}
 *       containing {@code region/}; it has no config section.</li>
 * </ul>
 * A map is picked at random from all usable ones.
 */
record Maps(String game, String name, File folder, ConfigurationSection cfg) {

    /** Every usable map for a game: enabled config entries first, then bare
     *  folders in sorted order. Read fresh on every call. */
    static List<Maps> of(QuavonexGames plugin, String game) {
        // Maps with no usable folder are left out, so an empty list means none can be picked.
        List<Maps> out = new ArrayList<>();
        File dir = new File(plugin.getDataFolder(), "maps/" + game);
        ConfigurationSection all = plugin.getConfig().getConfigurationSection("maps." + game);
        Set<String> used = new HashSet<>();
        if (all != null) for (String k : all.getKeys(false)) {
            ConfigurationSection c = all.getConfigurationSection(k);
            if (c == null) continue;
            String folder = c.getString("folder", k);
            // Folder names may not leave the game's maps directory.
            if (folder.contains("..") || folder.contains("/") || folder.contains("\\")) continue;
            // Both the key and the folder are marked used, even for disabled entries. This stops
            // the folder reappearing as a bare map or being listed twice.
            used.add(folder); used.add(k);
            File f = new File(dir, folder);
            if (c.getBoolean("enabled", true) && new File(f, "region").isDirectory())
                out.add(new Maps(game, k, f, c));
        }
        // Folders with world data but no config entry.
        File[] subs = dir.listFiles(File::isDirectory);
        // listFiles returns null if the directory is missing. Sorting keeps bare maps in a stable
        // order.
        if (subs != null) { Arrays.sort(subs);
            for (File f : subs) if (!used.contains(f.getName()) && new File(f, "region").isDirectory())
                out.add(new Maps(game, f.getName(), f, null)); }
        return out;
    }

    static Maps pick(QuavonexGames plugin, String game, Random r) {
        List<Maps> all = of(plugin, game);
        // null when the game has no usable map.
        return all.isEmpty() ? null : all.get(r.nextInt(all.size()));
    }

    String credit() { return cfg == null ? "" : cfg.getString("credit", ""); }
    int radius(int def) { return cfg == null ? def : cfg.getInt("radius", def); }
    int number(String key, int def) { return cfg == null ? def : cfg.getInt(key, def); }

    Location center(World w, Location fallback) {
        return Worlds.parse(w, cfg == null ? null : cfg.getString("center"), fallback);
    }

    /** Configured spawn points, possibly empty. Whole-number X and Z get half
     *  a block added so the spawn is in the middle of the block. */
    List<Location> spawns(World w) {
        List<Location> out = new ArrayList<>();
        if (cfg == null) return out;
        for (String s : cfg.getStringList("spawns")) {
            Location l = Worlds.parse(w, s, null);
            // Only whole-number X and Z are shifted. Y is unchanged, for example 10, 64, -3 ->
            // 10.5, 64, -2.5.
            if (l != null) out.add(l.add(l.getX() == Math.floor(l.getX()) ? 0.5 : 0,
                0, l.getZ() == Math.floor(l.getZ()) ? 0.5 : 0));
        }
        return out;
    }
}
