// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

import standin.Host;

/** The running server, for code that has no plugin at hand. */
public final class Bukkit {
    private static Host host;

    private Bukkit() {}

    public static void setServer(Host h) { host = h; }

    /** The main world first. */
    public static List<World> getWorlds() { return host.getWorlds(); }
    public static World getWorld(String name) { return host.getWorld(name); }
    public static File getWorldContainer() { return host.getFolder(); }
    /**
     * The save flag is ignored here, while Paper saves the world first when it is true.
     */
    public static boolean unloadWorld(World w, boolean save) { return host.unloadWorld(w); }
    static World createWorld(WorldCreator c) { return host.createWorld(c); }

    public static Collection<Player> getOnlinePlayers() { return host.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return host.getPlayer(id); }

    public static PluginManager getPluginManager() { return host.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return host.getScheduler(); }
    public static ScoreboardManager getScoreboardManager() { return host.getScoreboardManager(); }
    public static ConsoleCommandSender getConsoleSender() { return host.getConsoleSender(); }

    public static boolean dispatchCommand(CommandSender sender, String line) { return host.dispatchCommand(sender, line); }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        // The title is dropped and the type is always CHEST, while Paper keeps the title as the
        // view's title.
        return new Inventory(holder, size, InventoryType.CHEST);
    }
}
