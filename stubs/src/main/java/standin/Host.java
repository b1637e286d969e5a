// Part of the stand-in for the Paper server (stubs/): the server runtime that loads and ticks the plugin.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

/**
 * A small server in a folder: the main world "world", the plugin loaded from plugin.yml on the
 * class path, players, commands and ticks. Everything shown goes to one output.
 */
public final class Host implements Server {
    private final File folder;
    private final Consumer<String> out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler;
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final ConsoleCommandSender console;
    private JavaPlugin plugin;

    public Host(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        pluginManager = new PluginManager(out);
        scheduler = new BukkitScheduler(out);
        console = new ConsoleCommandSender(out);
    }

    /** Makes the main world, then loads and enables the plugin. */
    public void start() {
        Bukkit.setServer(this);
        File main = new File(folder, "world");
        main.mkdirs();
        worlds.put("world", new World("world", main, new WorldCreator("world")));
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("no plugin.yml on the class path");
            Map<String, Object> yml = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String name = String.valueOf(yml.get("name"));
            if (yml.get("commands") instanceof Map<?, ?> cmds)
                for (Object c : cmds.keySet()) commands.put(String.valueOf(c), new PluginCommand());
            plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
            plugin.init(name, new File(folder, "plugins/" + name), this, commands, out);
            pluginManager.addPlugin(plugin);
            plugin.onEnable();
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            out.accept("[server] ERROR Could not enable the plugin: " + e);
            e.printStackTrace();
            plugin = null;
        }
    }

    /** Disables the plugin. */
    public void stop() {
        if (plugin == null) return;
        try {
            plugin.onDisable();
        } catch (RuntimeException e) {
            out.accept("[server] ERROR Could not disable the plugin: " + e);
            e.printStackTrace();
        }
        plugin = null;
    }

    /** One server tick: due tasks run, potion effects run down. */
    public void tick() {
        scheduler.tick();
        for (Player p : getOnlinePlayers()) p.tick();
    }

    public File getFolder() { return folder; }
    public JavaPlugin getPlugin() { return plugin; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ScoreboardManager getScoreboardManager() { return scoreboards; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    // ---- worlds ----

    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    public World getWorld(String name) { return worlds.get(name.toLowerCase(Locale.ROOT)); }

    /** The loaded world of that name, else a new one in world/dimensions/minecraft/. */
    public World createWorld(WorldCreator c) {
        World w = getWorld(c.name());
        if (w != null) return w;
        File f = new File(folder, "world/dimensions/minecraft/" + c.name());
        f.mkdirs();
        w = new World(c.name(), f, c);
        worlds.put(c.name().toLowerCase(Locale.ROOT), w);
        return w;
    }

    /** Refused for the main world and for a world with players in it; the folder stays. */
    public boolean unloadWorld(World w) {
        if (w == getWorlds().getFirst() || !w.getPlayers().isEmpty()) return false;
        worlds.values().remove(w);
        return true;
    }

    // ---- players ----

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }

    public Player getPlayer(UUID id) { return online.get(id); }

    public Player getPlayer(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** A player joins at the main world's spawn; a name always has the same UUID. */
    public Player connect(String name) {
        Player p = getPlayer(name);
        if (p != null) return p;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        p = new Player(name, id, getWorlds().getFirst().getSpawnLocation(), out);
        p.setOp(ops.contains(name.toLowerCase(Locale.ROOT)));
        online.put(id, p);
        return p;
    }

    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        online.remove(p.getUniqueId());
        p.setOnline(false);
    }

    public void op(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
        Player p = getPlayer(name);
        if (p != null) p.setOp(true);
    }

    // ---- commands ----

    /** Runs a command line (without the slash); an unknown command tells the sender so. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand c = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (c == null || c.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command: " + line));
            return false;
        }
        c.getExecutor().onCommand(sender, c, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** The completions for a line; one ending in a space completes a new word. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand c = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (c == null || !(c.getExecutor() instanceof TabCompleter t) || words.length < 2) return List.of();
        return t.onTabComplete(sender, c, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
