// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Damage dealt by another entity, directly or by a projectile. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity victim, DamageCause cause, double damage) {
        super(victim, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
