// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit;

/** The game rules the plugin sets; a world keeps their values. */
public final class GameRules {
    private GameRules() {}

    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time");
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather");
    public static final GameRule<Boolean> COMMAND_BLOCKS_WORK = new GameRule<>("command_blocks_work");
    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>("fall_damage");
    public static final GameRule<Boolean> IMMEDIATE_RESPAWN = new GameRule<>("immediate_respawn");
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keep_inventory");
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mob_griefing");
    public static final GameRule<Boolean> NATURAL_HEALTH_REGENERATION = new GameRule<>("natural_health_regeneration");
    public static final GameRule<Boolean> SHOW_ADVANCEMENT_MESSAGES = new GameRule<>("show_advancement_messages");
    public static final GameRule<Boolean> SPAWN_MOBS = new GameRule<>("spawn_mobs");
    public static final GameRule<Boolean> SPAWN_MONSTERS = new GameRule<>("spawn_monsters");
    public static final GameRule<Boolean> SPAWN_PATROLS = new GameRule<>("spawn_patrols");
    public static final GameRule<Boolean> SPAWN_PHANTOMS = new GameRule<>("spawn_phantoms");
    public static final GameRule<Boolean> SPAWN_WANDERING_TRADERS = new GameRule<>("spawn_wandering_traders");
    public static final GameRule<Boolean> TNT_EXPLODES = new GameRule<>("tnt_explodes");
}
