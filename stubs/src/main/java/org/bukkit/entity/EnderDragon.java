// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.entity;

import org.bukkit.Location;

public class EnderDragon extends Entity {
    public EnderDragon(Location at) {
        super(at);
    }
}
