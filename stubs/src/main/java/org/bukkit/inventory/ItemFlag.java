// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.inventory;

public enum ItemFlag { HIDE_ENCHANTS }
