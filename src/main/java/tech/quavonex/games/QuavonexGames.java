/*
 * Runs a set of player minigames: it creates one base instance of each of sixteen game ids,
 * registers each as an event listener and drives them with two repeating scheduler timers, one
 * each second for every game and one each tick for running games only. Named copies of a game are
 * made on demand through game() so several rounds can run at once, are stored under "id instance"
 * beside the base games, and are dropped by sweepCopies after a minute of idleness. games() merges
 * both maps, so ticking, status and player lookup all reach copies too. On startup, world folders
 * left on disk by base games or copies are deleted, and /games with its tab completion is handled
 * here.
 */
package tech.quavonex.games;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Player games.
 *
 * Registers every game, ticks them, cleans up worlds left on disk and handles
 * the /games command. Copies of a game can be made by name so several rounds
 * of the same game can run at once.
 */
public final class QuavonexGames extends JavaPlugin implements TabExecutor {

    /**
     * One shared MiniMessage parser turns the config prefix and every message string into
     * components.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();
    /** Allowed names for copies of a game. */
    private static final Pattern INSTANCE = Pattern.compile("[a-z0-9]{1,8}");

    /**
     * Base games by id; the LinkedHashMap keeps registration order, so usage text, the maps
     * listing and tab completion follow the order of the list in onEnable.
     */
    private final Map<String, Game> games = new LinkedHashMap<>();
    /** The copies of a game, by {@code "id name"}. */
    private final Map<String, Game> copies = new LinkedHashMap<>();
    /**
     * Consecutive idle seconds per copy key; a key is present only while its copy is counting
     * towards release.
     */
    private final Map<String, Integer> idleFor = new HashMap<>();
    /**
     * Tick counter passed to fastTick; only the per-tick timer increments it.
     */
    private long ticks;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        for (String id : List.of("blockshuffle", "itemrace", "murdermystery", "survivalgames", "spleef",
                "sumo", "snowball", "buildbattle", "uhc", "manhunt", "manhunt_infection", "manhunt_assassin",
                "tntrun", "hideandseek", "bingo", "parkour")) {
            // An empty instance marks a base game, which game() returns when no copy name is
            // given.
            Game g = make(id, "");
            games.put(g.id, g);
            getServer().getPluginManager().registerEvents(g, this);
        }

        Objects.requireNonNull(getCommand("games")).setExecutor(this);

        // Lobbies and countdowns tick once a second.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            for (Game game : games()) {
                // Each game is ticked in its own try, so one game throwing does not stop the
                // others that second.
                try {
                    game.second();
                } catch (RuntimeException ex) {
                    getLogger().warning(game.key() + " tick failed: " + ex);
                }
            }
            // The sweep runs after the ticks, so idle() reflects what this second's tick left
            // behind.
            sweepCopies();
        }, 40L, 20L);

        // Running games also tick every tick.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Incremented before the loop, so the first fastTick call sees 1.
            ticks++;
            for (Game game : games()) {
                if (game.state != Game.State.RUNNING) continue;
                try {
                    game.fastTick(ticks);
                } catch (RuntimeException ex) {
                    getLogger().warning(game.key() + " fast tick failed: " + ex);
                }
            }
        }, 40L, 1L);

        // A map left lying on disk was never cleaned up last time.
        later(20L, () -> {
            // Runs 20 ticks after enable; any folder still present for a base game's world is
            // deleted.
            for (Game game : games.values()) {
                for (String n : game.worldNames()) {
                    if (Worlds.folderOf(n).exists()) Worlds.remove(this, n, true);
                }
            }
            // And so was every world of a copy, with its _nether and _the_end.
            File[] all = Worlds.dims().listFiles();
            // listFiles returns null when the directory is missing or unreadable, in which case
            // the copy scan is skipped.
            if (all != null) {
                for (File f : all) {
                    for (Game game : games.values()) {
                        for (String n : game.worldNames()) {
                            // A copy folder is a base world name, an underscore, an instance name
                            // and an optional dimension suffix. For example, with a world "spleef"
                            // this matches "spleef_abc" and "spleef_abc_nether". The middle part
                            // is INSTANCE.
                            if (f.isDirectory() && f.getName().matches(Pattern.quote(n) + "_" + INSTANCE.pattern() + "(_nether|_the_end)?")) {
                                Worlds.claim(f.getName());
                                Worlds.remove(this, f.getName(), true);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDisable() {
        games().forEach(Game::shutdown);
    }

    /**
     * Maps a game id to its class; the three manhunt ids share Manhunt and pass the id along with
     * a variant, so each keeps its own id. An id not listed throws IllegalArgumentException.
     */
    private Game make(String id, String instance) {
        return switch (id) {
            case "blockshuffle" -> new BlockShuffle(this, instance);
            case "itemrace" -> new ItemRace(this, instance);
            case "murdermystery" -> new MurderMystery(this, instance);
            case "survivalgames" -> new SurvivalGames(this, instance);
            case "spleef" -> new Spleef(this, instance);
            case "sumo" -> new Sumo(this, instance);
            case "snowball" -> new SnowballFight(this, instance);
            case "buildbattle" -> new BuildBattle(this, instance);
            case "uhc" -> new Uhc(this, instance);
            case "manhunt" -> new Manhunt(this, id, instance, Manhunt.Variant.CLASSIC);
            case "manhunt_infection" -> new Manhunt(this, id, instance, Manhunt.Variant.INFECTION);
            case "manhunt_assassin" -> new Manhunt(this, id, instance, Manhunt.Variant.ASSASSIN);
            case "tntrun" -> new TntRun(this, instance);
            case "hideandseek" -> new HideAndSeek(this, instance);
            case "bingo" -> new Bingo(this, instance);
            case "parkour" -> new Parkour(this, instance);
            default -> throw new IllegalArgumentException(id);
        };
    }

    /**
     * Gets a game, or a copy of it when an instance name is given. With
     * {@code make}, a copy that isn't there yet is created.
     */
    Game game(String id, String instance, boolean make) {
        // Only registered base ids are accepted, so copies can exist only for those games.
        if (id == null || !games.containsKey(id)) return null;
        if (instance == null || instance.isEmpty()) return games.get(id);
        // A name with capitals, symbols or more than eight characters gives null even when make is
        // true; onCommand lowercases first, so "ABC" arrives as "abc".
        if (!INSTANCE.matcher(instance).matches()) return null;
        String key = id + " " + instance;
        Game g = copies.get(key);
        // Without make, a missing copy stays null, so status and stop never create copies.
        if (g == null && make) {
            g = make(id, instance);
            // A copy whose worlds are another game's, such as "manhunt assassin", would take them over.
            for (Game o : games()) if (!Collections.disjoint(o.worldNames(), g.worldNames())) return null;
            copies.put(key, g);
            getServer().getPluginManager().registerEvents(g, this);
            getLogger().info("Made a copy of " + id + ": " + instance);
        }
        return g;
    }

    /*
     * Runs once a second; a copy that has been idle for sixty checks in a row
     * is unregistered and dropped.
     */
    private void sweepCopies() {
        // An explicit iterator lets entries be removed during the loop without a
        // ConcurrentModificationException.
        var it = copies.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // A busy copy yields 0 and its counter is cleared, so any activity restarts the count;
            // a copy idle every second reaches 60 on its sixtieth sweep and is dropped then.
            int n = e.getValue().idle() ? idleFor.merge(e.getKey(), 1, Integer::sum) : 0;
            if (n == 0) idleFor.remove(e.getKey());
            if (n < 60) continue;
            // Unregistering its listeners stops the dropped copy receiving events once it leaves
            // the map.
            HandlerList.unregisterAll(e.getValue());
            idleFor.remove(e.getKey());
            it.remove();
            getLogger().info("Let go of the copy " + e.getKey());
        }
    }

    /**
     * Returns a new list, base games first and then copies, so callers see a snapshot that later
     * map changes do not alter.
     */
    Collection<Game> games() {
        List<Game> all = new ArrayList<>(games.values());
        all.addAll(copies.values());
        return all;
    }

    /** Runs r after the given number of ticks, at least one. */
    void later(long ticks, Runnable r) {
        // Zero or negative delays are raised to one tick, e.g. later(0, r) runs r on the next
        // tick.
        Bukkit.getScheduler().runTaskLater(this, r, Math.max(1L, ticks));
    }

    // ---- messages ----

    Component prefix(String game) {
        // The prefix is read from config on every call, so a reload changes it for later messages.
        return MM.deserialize(getConfig().getString("prefix", "<dark_gray>[<aqua><bold>GAMES</bold></aqua>]</dark_gray> "))
                .append(MM.deserialize(game)).append(MM.deserialize(" <dark_gray>»</dark_gray> "));
    }

    void tell(CommandSender s, String mini) {
        s.sendMessage(prefix("<white>Games</white>").append(MM.deserialize(mini)));
    }

    /** The game or copy a player is in, or null. */
    private Game gameOf(Player p) {
        // Returns the first match, checking base games before copies.
        for (Game g : games()) if (g.has(p)) return g;
        return null;
    }

    // ---- /games ----

    @Override
    public boolean onCommand(CommandSender s, Command cmd, String label, String[] args) {
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        boolean admin = s.hasPermission("shottygames.admin");

        // The third argument names a copy of the game, except for "force" and the
        // map argument of worldtest and map.
        String copy = args.length > 2 && !args[2].equalsIgnoreCase("force")
                && !List.of("worldtest", "map").contains(sub) ? args[2].toLowerCase(Locale.ROOT) : "";
        // For "/games join spleef abc", copy is "abc" and join or start may create it; "/games
        // start spleef force" leaves copy empty and targets the base game; for worldtest and map
        // the third argument is a map, so they always use the base game.
        Game g = args.length > 1 ? game(args[1].toLowerCase(Locale.ROOT), copy, List.of("join", "start").contains(sub)) : null;
        // Reached when a known game is named with a copy that could not be found or made,
        // including an invalid copy name or a world clash.
        if (args.length > 1 && g == null && games.containsKey(args[1].toLowerCase(Locale.ROOT)) && !copy.isEmpty()) {
            tell(s, "<gray>No copy '" + copy + "' of " + args[1] + " is running.</gray>");
            return true;
        }

        switch (sub) {
            case "join" -> {
                if (!(s instanceof Player p)) { tell(s, "<red>Only players join.</red>"); return true; }
                // The usage hint lists base ids only.
                if (g == null) { tell(s, "<gray>Usage: /games join <" + String.join("|", games.keySet()) + "></gray>"); return true; }
                g.join(p);
            }
            case "leave" -> {
                if (!(s instanceof Player p)) return true;
                Game in = gameOf(p);
                if (in == null) { tell(p, "<gray>You're not in a game.</gray>"); break; }
                in.leave(p, false);
            }
            case "skip" -> {
                if (!(s instanceof Player p)) return true;
                // A pattern match against null is false, so a player in no game also gets this
                // reply.
                if (gameOf(p) instanceof ItemRace r) r.skip(p);
                else tell(p, "<gray>Skips are for Item Race.</gray>");
            }
            case "status" -> {
                if (g != null) { g.status(s); return true; }
                if (s instanceof Player p && gameOf(p) != null) { gameOf(p).status(s); return true; }
                // With no game named and the sender in none, every base game and copy reports its
                // status.
                for (Game x : games()) x.status(s);
            }
            case "start" -> {
                if (!admin) { tell(s, "<red>You don't have permission.</red>"); return true; }
                if (g == null) { tell(s, "<gray>Usage: /games start <game> [force]</gray>"); return true; }
                // Force is read from the last argument, so "/games start spleef abc force" forces
                // copy abc while args[2] still names it.
                g.start(s, args[args.length - 1].equalsIgnoreCase("force"));
            }
            case "stop" -> {
                if (!admin) { tell(s, "<red>You don't have permission.</red>"); return true; }
                if (g == null) { tell(s, "<gray>Usage: /games stop <game></gray>"); return true; }
                g.stop(s);
            }
            case "worldtest" -> {
                if (!admin) { tell(s, "<red>You don't have permission.</red>"); return true; }
                if (g == null) { tell(s, "<gray>Usage: /games worldtest <game> [map]</gray>"); return true; }
                // A map given here is picked before the world test runs, and an unknown name stops
                // the command.
                if (args.length > 2 && !g.pickMap(args[2])) { tell(s, "<red>No map '" + args[2] + "' for " + g.display() + ".</red> <gray>/games maps lists them.</gray>"); return true; }
                g.worldTest(s);
            }
            case "map" -> {
                if (!admin) { tell(s, "<red>You don't have permission.</red>"); return true; }
                if (g == null || args.length < 3) { tell(s, "<gray>Usage: /games map <game> <map|random></gray>"); return true; }
                if (!g.pickMap(args[2])) { tell(s, "<red>No map '" + args[2] + "' for " + g.display() + ".</red> <gray>/games maps lists them.</gray>"); return true; }
                tell(s, "<green>The next " + g.display() + "<green> game is on</green> <white>" + args[2] + "</white><green>.</green>");
            }
            case "maps" -> {
                if (!admin) { tell(s, "<red>You don't have permission.</red>"); return true; }
                // Maps are stored per game id, so only base games are listed.
                for (Game x : games.values()) {
                    List<Maps> m = Maps.of(this, x.id);
                    tell(s, x.display() + "<gray>: " + (m.isEmpty() ? "built in" : String.join(", ", m.stream().map(Maps::name).toList())) + "</gray>");
                }
            }
            case "reload" -> {
                if (!admin) { tell(s, "<red>You don't have permission.</red>"); return true; }
                // Reloading rereads the config file; the reply tells the sender that games already
                // running keep going as they are.
                reloadConfig();
                tell(s, "<green>Reloaded.</green> <gray>Games already running keep going as they are.</gray>");
            }
            default -> tell(s, "<gray>Usage: /games [join <game>|leave|status|skip"
                    + (admin ? "|start <game> [force]|stop <game>|maps|map <game> <map>|worldtest <game> [map]|reload" : "") + "]</gray>");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String label, String[] args) {
        boolean admin = s.hasPermission("shottygames.admin");
        List<String> opts = new ArrayList<>();
        if (args.length == 1) {
            opts.addAll(List.of("join", "leave", "status", "skip"));
            if (admin) opts.addAll(List.of("start", "stop", "maps", "map", "worldtest", "reload"));
        } else if (args.length == 2 && List.of("join", "status", "start", "stop", "worldtest", "map").contains(args[0].toLowerCase(Locale.ROOT))) {
            // The second argument completes to base ids only; copy names are never offered.
            opts.addAll(games.keySet());
        } else if (args.length == 3 && List.of("worldtest", "map").contains(args[0].toLowerCase(Locale.ROOT)) && games.containsKey(args[1].toLowerCase(Locale.ROOT))) {
            // Map names are offered for worldtest and map; only map also accepts "random".
            for (Maps m : Maps.of(this, args[1].toLowerCase(Locale.ROOT))) opts.add(m.name());
            if (args[0].equalsIgnoreCase("map")) opts.add("random");
        } else if (args.length == 3 && args[0].equalsIgnoreCase("start")) {
            // Only "force" is suggested, though a copy name is also valid in this position.
            opts.add("force");
        }
        // Map names may have capitals, so both sides are lowered before matching.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return opts.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }
}
