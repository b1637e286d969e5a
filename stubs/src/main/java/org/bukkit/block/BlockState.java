// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.block;

/** A block as it was read; only a Container has more to it. */
public class BlockState {
    BlockState() {}
}
