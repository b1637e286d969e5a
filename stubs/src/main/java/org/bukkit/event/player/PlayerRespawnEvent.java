// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A dead player comes back, at the respawn location. */
public class PlayerRespawnEvent extends PlayerEvent {
    private Location at;

    public PlayerRespawnEvent(Player player, Location at) {
        super(player);
        this.at = at;
    }

    public Location getRespawnLocation() { return at; }
    public void setRespawnLocation(Location l) { at = l; }
}
