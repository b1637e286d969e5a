// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.Location;

/** Where a compass points. */
public class CompassMeta extends ItemMeta {
    private Location lodestone;
    private boolean tracked = true;

    public Location getLodestone() { return lodestone == null ? null : lodestone.clone(); }
    public void setLodestone(Location l) { lodestone = l == null ? null : l.clone(); }
    public void setLodestoneTracked(boolean t) { tracked = t; }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(((CompassMeta) o).lodestone, lodestone) && ((CompassMeta) o).tracked == tracked;
    }

    @Override
    public int hashCode() { return Objects.hash(super.hashCode(), lodestone); }

    @Override
    public String toString() { return super.toString() + (lodestone == null ? "" : " -> " + lodestone); }
}
