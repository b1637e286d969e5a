// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit;

/** The game rules the plugin sets; a world keeps their values. */
public final class GameRules {
    private GameRules() {}

    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>();
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>();
    public static final GameRule<Boolean> COMMAND_BLOCKS_WORK = new GameRule<>();
    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>();
    public static final GameRule<Boolean> IMMEDIATE_RESPAWN = new GameRule<>();
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>();
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>();
    public static final GameRule<Boolean> NATURAL_HEALTH_REGENERATION = new GameRule<>();
    public static final GameRule<Boolean> SHOW_ADVANCEMENT_MESSAGES = new GameRule<>();
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>();
    public static final GameRule<Boolean> SPAWN_MONSTERS = new GameRule<>();
    public static final GameRule<Boolean> SPAWN_PATROLS = new GameRule<>();
    public static final GameRule<Boolean> SPAWN_PHANTOMS = new GameRule<>();
    public static final GameRule<Boolean> SPAWN_WANDERING_TRADERS = new GameRule<>();
    public static final GameRule<Boolean> TNT_EXPLODES = new GameRule<>();
}
