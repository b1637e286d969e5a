// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package io.papermc.paper.event.entity;

import org.bukkit.PortalType;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** An entity in a portal is about to go through it, to the target world (null for none). */
public class EntityPortalReadyEvent extends Event implements Cancellable {
    private final Entity entity;
    private final PortalType type;
    private World target;

    public EntityPortalReadyEvent(Entity entity, World target, PortalType type) {
        this.entity = entity;
        this.target = target;
        this.type = type;
    }

    public Entity getEntity() { return entity; }
    public PortalType getPortalType() { return type; }
    public World getTargetWorld() { return target; }
    public void setTargetWorld(World w) { target = w; }
}
