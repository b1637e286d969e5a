// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** A plugin's main class. The server sets its name, folder and commands, then calls onEnable. */
public abstract class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private Server server;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private YamlConfiguration config;

    /** Called by the server before onEnable. */
    public final void init(String name, File dataFolder, Server server, Map<String, PluginCommand> commands, Consumer<String> out) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.server = server;
        this.commands = commands;
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                out.accept("[" + name + "] " + (r.getLevel().intValue() >= Level.WARNING.intValue() ? "WARN " : "")
                        + r.getMessage() + (r.getThrown() == null ? "" : ": " + r.getThrown()));
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
    }

    public void onEnable() {}

    public void onDisable() {}

    @Override public String getName() { return name; }
    @Override public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }
    public Server getServer() { return server; }

    /** A command declared in plugin.yml, or null. */
    public PluginCommand getCommand(String name) { return commands.get(name); }

    /** Copies the config.yml resource into the data folder if it isn't there. */
    public void saveDefaultConfig() {
        File f = new File(dataFolder, "config.yml");
        if (f.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, f.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    /** config.yml from the data folder, read once until reloadConfig. */
    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }
}
