// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

/** A named set of scores, shown in a display slot. */
public class Objective {
    private final Component displayName;
    private final Map<String, Score> scores = new LinkedHashMap<>();
    private DisplaySlot slot;
    private NumberFormat format;

    Objective(Component displayName) { this.displayName = displayName; }

    public Component displayName() { return displayName; }
    public DisplaySlot getDisplaySlot() { return slot; }
    public void setDisplaySlot(DisplaySlot s) { slot = s; }
    public void numberFormat(NumberFormat f) { format = f; }

    public Score getScore(String entry) {
        return scores.computeIfAbsent(entry, Score::new);
    }

    void reset(String entry) { scores.remove(entry); }

    /** The scores as a sidebar shows them: highest first. */
    public List<Score> lines() {
        List<Score> out = new ArrayList<>(scores.values());
        out.sort(Comparator.comparingInt(Score::getScore).reversed());
        return out;
    }
}
