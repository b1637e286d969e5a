// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

/** An entry's score on an objective, shown by its custom name when it has one. */
public class Score {
    private final String entry;
    private int score;
    private Component customName;

    Score(String entry) { this.entry = entry; }

    public String getEntry() { return entry; }
    public int getScore() { return score; }
    public void setScore(int s) { score = s; }
    public Component customName() { return customName; }
    public void customName(Component c) { customName = c; }
}
