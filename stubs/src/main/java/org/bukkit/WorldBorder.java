// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit;

/** A world's border: centre and size; size changes take effect at once. */
public class WorldBorder {
    private Location center;
    private double size = 59_999_968;
    private int warningDistance = 5;

    WorldBorder(World w) {
        center = new Location(w, 0, 0, 0);
    }

    public void setCenter(Location l) { setCenter(l.getX(), l.getZ()); }
    public void setCenter(double x, double z) { center = new Location(center.getWorld(), x, 0, z); }
    public double getSize() { return size; }
    public void setSize(double size) { this.size = size; }
    public void setSize(double size, long seconds) { this.size = size; }
    public void changeSize(double size, long ticks) { this.size = size; }
    public void setWarningDistance(int d) { warningDistance = d; }
}
