// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FireworkEffect;

/** A firework's bursts and power. */
public class FireworkMeta extends ItemMeta {
    private List<FireworkEffect> effects = new ArrayList<>();
    private int power;

    public void addEffect(FireworkEffect e) { effects.add(e); }
    public void setPower(int p) { power = p; }

    @Override
    public FireworkMeta clone() {
        FireworkMeta c = (FireworkMeta) super.clone();
        c.effects = new ArrayList<>(effects);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((FireworkMeta) o).effects.equals(effects) && ((FireworkMeta) o).power == power;
    }

    @Override
    public int hashCode() { return super.hashCode() + effects.hashCode(); }
}
