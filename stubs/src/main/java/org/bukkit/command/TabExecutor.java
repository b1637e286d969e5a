// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.command;

/** Runs and completes a command. */
public interface TabExecutor extends CommandExecutor, TabCompleter {}
