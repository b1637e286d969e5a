// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.inventory.meta;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Player;

/** A player head's owner. */
public class SkullMeta extends ItemMeta {
    private UUID owner;

    public boolean setOwningPlayer(Player p) {
        owner = p == null ? null : p.getUniqueId();
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(((SkullMeta) o).owner, owner);
    }

    @Override
    public int hashCode() { return Objects.hash(super.hashCode(), owner); }
}
