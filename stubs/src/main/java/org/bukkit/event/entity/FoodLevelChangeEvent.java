// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A food level is about to change; the stand-in has no hunger to fire it. */
public class FoodLevelChangeEvent extends Event implements Cancellable {
    private final Entity entity;
    private final int level;

    public FoodLevelChangeEvent(Entity entity, int level) {
        this.entity = entity;
        this.level = level;
    }

    public Entity getEntity() { return entity; }
    public int getFoodLevel() { return level; }
}
