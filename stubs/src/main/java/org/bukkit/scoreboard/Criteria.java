// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.scoreboard;

/** What an objective counts; DUMMY is set only by the plugin. */
public record Criteria(String name) {
    public static final Criteria DUMMY = new Criteria("dummy");
}
