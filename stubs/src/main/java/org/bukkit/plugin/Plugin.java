// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.plugin;

import java.util.logging.Logger;

/** A loaded plugin. */
public interface Plugin {
    String getName();

    Logger getLogger();
}
