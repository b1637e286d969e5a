// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

/** Objectives and teams. */
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Team> teams = new LinkedHashMap<>();

    /**
     * The criteria is dropped here, while Bukkit keeps it on the objective as its tracked
     * criteria.
     */
    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective " + name + " already exists");
        Objective o = new Objective(displayName);
        objectives.put(name, o);
        return o;
    }

    public Objective getObjective(DisplaySlot slot) {
        for (Objective o : objectives.values()) if (o.getDisplaySlot() == slot) return o;
        return null;
    }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team " + name + " already exists");
        Team t = new Team();
        teams.put(name, t);
        return t;
    }

    public Team getTeam(String name) { return teams.get(name); }

    public void resetScores(String entry) {
        for (Objective o : objectives.values()) o.reset(entry);
    }
}
