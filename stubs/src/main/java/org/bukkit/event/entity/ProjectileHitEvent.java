// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;

/** A projectile hits an entity. */
public class ProjectileHitEvent extends Event {
    private final Projectile projectile;
    private final Entity hit;

    public ProjectileHitEvent(Projectile projectile, Entity hit) {
        this.projectile = projectile;
        this.hit = hit;
    }

    public Projectile getEntity() { return projectile; }
    public Entity getHitEntity() { return hit; }
}
