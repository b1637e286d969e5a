// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit;

/** An RGB colour. */
public record Color(int rgb) {
    public static final Color AQUA = new Color(0x00FFFF);
    public static final Color ORANGE = new Color(0xFFA500);
    public static final Color RED = new Color(0xFF0000);
    public static final Color YELLOW = new Color(0xFFFF00);
}
