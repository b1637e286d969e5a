// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A scoreboard team: its options and entries. */
public class Team {
    public enum Option { NAME_TAG_VISIBILITY, COLLISION_RULE }

    public enum OptionStatus { ALWAYS, NEVER }

    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private final Set<String> entries = new LinkedHashSet<>();

    public void setOption(Option o, OptionStatus s) { options.put(o, s); }
    public void addEntry(String entry) { entries.add(entry); }
}
