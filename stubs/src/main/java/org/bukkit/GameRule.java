// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit;

/** A game rule holding a value of type T. */
public final class GameRule<T> {
    GameRule() {}
}
