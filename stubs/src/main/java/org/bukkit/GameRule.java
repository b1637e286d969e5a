// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit;

/** A named game rule holding a value of type T. */
public final class GameRule<T> {
    private final String name;

    GameRule(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
