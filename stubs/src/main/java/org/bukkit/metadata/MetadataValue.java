// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.metadata;

/** A value stored on a player under a key. */
public interface MetadataValue {
    Object value();
}
