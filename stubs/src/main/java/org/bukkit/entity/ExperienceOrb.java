// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.entity;

import org.bukkit.Location;

/** Experience lying in the world. */
public class ExperienceOrb extends Entity {
    private int experience;

    public ExperienceOrb(Location at) {
        super(at);
    }

    public void setExperience(int xp) { experience = xp; }
}
