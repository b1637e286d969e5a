// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** An entity takes damage; unless cancelled its health drops by the final damage. */
public class EntityDamageEvent extends Event implements Cancellable {
    public enum DamageCause { ENTITY_ATTACK, PROJECTILE, VOID }

    private final Entity entity;
    private final DamageCause cause;
    private double damage;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        this.entity = entity;
        this.cause = cause;
        this.damage = damage;
    }

    public Entity getEntity() { return entity; }
    public DamageCause getCause() { return cause; }
    public void setDamage(double d) { damage = d; }
    /** No armour or effects in the stand-in, so the final damage is the damage. */
    public double getFinalDamage() { return damage; }
}
