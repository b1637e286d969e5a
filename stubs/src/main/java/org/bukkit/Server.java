// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

/** What a plugin reaches through getServer(); the runtime in standin implements it. */
public interface Server {
    PluginManager getPluginManager();
}
