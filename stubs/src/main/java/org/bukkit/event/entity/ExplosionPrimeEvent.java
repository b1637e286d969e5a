// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Something is about to explode; the stand-in has no explosions to fire it. */
public class ExplosionPrimeEvent extends Event implements Cancellable {
    private final Entity entity;

    public ExplosionPrimeEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
}
