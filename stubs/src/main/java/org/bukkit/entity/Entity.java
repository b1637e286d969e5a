// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

/** Something in a world. Entities other than players are kept in their world until removed. */
public class Entity {
    private final UUID id;
    protected Location location;
    private boolean valid = true;
    private boolean glowing;

    public Entity(Location at) {
        this(UUID.randomUUID(), at);
    }

    protected Entity(UUID id, Location at) {
        this.id = id;
        this.location = at.clone();
    }

    public UUID getUniqueId() { return id; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public boolean isValid() { return valid; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean g) { glowing = g; }
    /** Velocity has no effect in the stand-in. */
    public void setVelocity(Vector v) {}

    public void remove() {
        valid = false;
        getWorld().getEntities().remove(this);
    }
}
