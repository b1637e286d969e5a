// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A creature is about to spawn; the stand-in spawns no creatures to fire it. */
public class CreatureSpawnEvent extends Event implements Cancellable {
    private final Entity entity;

    public CreatureSpawnEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
    public Location getLocation() { return entity.getLocation(); }
}
