// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.command;

/** A command. */
public abstract class Command {}
