// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.entity;

import org.bukkit.Location;

/** Something shot or thrown, and who shot it. */
public class Projectile extends Entity {
    private final Entity shooter;

    public Projectile(Location at, Entity shooter) {
        super(at);
        this.shooter = shooter;
    }

    public Entity getShooter() { return shooter; }
}
