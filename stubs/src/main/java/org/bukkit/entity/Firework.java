// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.meta.FireworkMeta;

/** A firework rocket; it has no effect in the stand-in. */
public class Firework extends Entity {
    private FireworkMeta meta = new FireworkMeta();

    public Firework(Location at) {
        super(at);
    }

    public FireworkMeta getFireworkMeta() { return meta.clone(); }
    public void setFireworkMeta(FireworkMeta m) { meta = m.clone(); }
}
