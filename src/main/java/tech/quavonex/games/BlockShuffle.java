/*
 * Runs a survival game in which every living player gets a random block each round and must stand
 * in or on it before that round's countdown reaches zero. begin starts round one; each tick call
 * checks every player against the target map, counts left down, and at zero or once all have found
 * theirs eliminates whoever missed. The target and found collections are shared by nextRound,
 * tick, left and the sidebar, and left doubles as a between-rounds pause marker. A delayed task
 * starts the next round unless over() is already true, and rounds get shorter down to a floor.
 */
package tech.quavonex.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

/** Stand on the block you're told to find before the clock runs out. */
final class BlockShuffle extends Game {

    /**
     * Pool for rounds 1 and 2; each player draws from it independently, so two players may share a
     * block.
     */
    static final List<Material> EASY = List.of(Material.DIRT, Material.GRASS_BLOCK,
            Material.STONE, Material.COBBLESTONE, Material.SAND, Material.GRAVEL, Material.OAK_PLANKS,
            Material.OAK_LOG, Material.BIRCH_LOG, Material.SPRUCE_LOG, Material.CRAFTING_TABLE,
            Material.FURNACE, Material.WHITE_WOOL, Material.ANDESITE, Material.DIORITE, Material.GRANITE,
            Material.OAK_LEAVES, Material.COBBLESTONE_SLAB, Material.STONE_BRICKS, Material.CHEST,
            Material.COARSE_DIRT, Material.DIRT_PATH);

    /**
     * Pool for rounds 3 to 5.
     */
    static final List<Material> MEDIUM = List.of(Material.SMOOTH_STONE, Material.BRICKS,
            Material.BOOKSHELF, Material.HAY_BLOCK, Material.PUMPKIN, Material.MELON, Material.SANDSTONE,
            Material.GLASS, Material.COAL_BLOCK, Material.MOSSY_COBBLESTONE, Material.TERRACOTTA,
            Material.POLISHED_ANDESITE, Material.POLISHED_DIORITE, Material.POLISHED_GRANITE,
            Material.CLAY, Material.BARREL, Material.SMOKER, Material.COMPOSTER, Material.SCAFFOLDING,
            Material.LADDER, Material.JUKEBOX, Material.NOTE_BLOCK, Material.DEEPSLATE, Material.TUFF,
            Material.CALCITE, Material.MUD, Material.STRIPPED_OAK_LOG, Material.RED_WOOL, Material.BLUE_WOOL,
            Material.SNOW_BLOCK, Material.ICE, Material.MOSS_BLOCK, Material.COPPER_ORE);

    /**
     * Pool for round 6 onward.
     */
    static final List<Material> HARD = List.of(Material.IRON_BLOCK, Material.GOLD_BLOCK,
            Material.REDSTONE_BLOCK, Material.LAPIS_BLOCK, Material.OBSIDIAN, Material.MOSSY_STONE_BRICKS,
            Material.CRACKED_STONE_BRICKS, Material.PACKED_ICE, Material.SLIME_BLOCK, Material.HONEYCOMB_BLOCK,
            Material.TARGET, Material.TNT, Material.COPPER_BLOCK, Material.DRIED_KELP_BLOCK,
            Material.BONE_BLOCK, Material.CRYING_OBSIDIAN, Material.EMERALD_BLOCK, Material.DIAMOND_ORE,
            Material.LECTERN, Material.BLAST_FURNACE, Material.ANVIL, Material.CAULDRON,
            Material.ENCHANTING_TABLE, Material.CARTOGRAPHY_TABLE, Material.SMITHING_TABLE,
            Material.FLETCHING_TABLE, Material.POLISHED_DEEPSLATE, Material.MUD_BRICKS,
            Material.WHITE_CONCRETE, Material.GREEN_TERRACOTTA);

    /**
     * Each player's block for the current round, keyed by UUID; overwritten when a round starts.
     */
    private final Map<UUID, Material> target = new HashMap<>();
    /**
     * Players who reached their block this round; cleared at the start of each round.
     */
    private final Set<UUID> found = new HashSet<>();
    /**
     * round counts from 1; left is the time remaining, or Integer.MAX_VALUE between rounds; length
     * is the round's full duration, kept for the progress bar ratio.
     */
    private int round, left, length;

    BlockShuffle(final QuavonexGames plugin, final String instance) {
        super(plugin, "blockshuffle", instance);
    }

    @Override
    World makeWorld() {
        final World w = Worlds.fresh(plugin, w(this.id), World.Environment.NORMAL, this.random.nextLong());
        Worlds.rules(w, true, true);
        w.getWorldBorder().setCenter(0, 0);
        // The config gives a radius but the border takes a full side length, so the default 1500
        // gives a border 3000 blocks wide around the origin.
        w.getWorldBorder().setSize(cfg().getInt("border-radius", 1500) * 2.0);
        w.setTime(1000L);
        return w;
    }

    @Override
    void prepare(final List<Player> in) {
        // One shared center; nextInt(31) - 15 yields -15..15, so each player lands within 15
        // blocks of it on X and Z.
        final Location c = Worlds.near(this.world, 0, 0, this.random);
        for (final Player p : in) {
            place(p, Worlds.near(this.world, c.getX() + this.random.nextInt(31) - 15,
                    c.getZ() + this.random.nextInt(31) - 15, this.random));
            reset(p, GameMode.SURVIVAL);
        }
        // respawn and watchSpot both read this spawn, so they stay tied to the starting area.
        this.world.setSpawnLocation(c);
        // nextRound increments before use, so the first round is round 1.
        this.round = 0;
    }

    @Override
    boolean freezeOnCountdown() {
        return true;
    }

    @Override
    boolean hunger() {
        return true;
    }

    @Override
    boolean build(final Player p, final Block b, final boolean place) {
        return true;
    }

    @Override
    void damage(final EntityDamageEvent e, final Player victim) {
        // Only damage from a player, or from a projectile a player shot, is cancelled; falls, mobs
        // and the like still hurt.
        if (e instanceof EntityDamageByEntityEvent d
                && (d.getDamager() instanceof Player
                        || d.getDamager() instanceof Projectile pr && pr.getShooter() instanceof Player))
            e.setCancelled(true); // no player-on-player in this one
    }

    @Override
    void died(final Player p, final PlayerDeathEvent e) {}

    @Override
    Location respawn(final Player p) {
        return Worlds.near(this.world, this.world.getSpawnLocation().getX(), this.world.getSpawnLocation().getZ(), this.random);
    }

    @Override
    Location watchSpot() {
        return this.world == null ? null : this.world.getSpawnLocation().clone().add(0, 20, 0);
    }

    @Override
    boolean over() {
        // The threshold is 0 for a game that started with one or fewer players and 1 otherwise,
        // e.g. four starters end when one is left; running past max-rounds also ends it.
        return this.alive.size() <= (this.startedWith <= 1 ? 0 : 1) || this.round > cfg().getInt("max-rounds", 12);
    }

    @Override
    void begin() {
        nextRound();
    }

    private void nextRound() {
        this.round++;
        // With the default of 12, reaching round 13 finishes the game with all remaining players
        // as winners.
        if (this.round > cfg().getInt("max-rounds", 12)) {
            finish(new ArrayList<>(this.alive)); // everybody survived
            return;
        }
        // each round is faster than the last, up to a floor
        this.length = Math.max(cfg().getInt("min-seconds", 150), cfg().getInt("round-seconds", 300)
                - (this.round - 1) * cfg().getInt("shorter-by", 20));
        this.left = this.length;
        this.found.clear();

        // Round 1-2 easy, 3-5 medium, 6 and later hard.
        final List<Material> pool = this.round <= 2 ? EASY : this.round <= 5 ? MEDIUM : HARD;
        for (final Player p : alivePlayers()) {
            final Material m = pool.get(this.random.nextInt(pool.size()));
            this.target.put(p.getUniqueId(), m);
            title(p, "<aqua><bold>Find:</bold></aqua> <white>" + nice(m) + "</white>",
                    "<gray>stand on it within " + clock(this.length) + "</gray>", Sound.BLOCK_NOTE_BLOCK_BELL);
            // The chat line uses a translatable component so the client shows its own localized
            // block name, while the title uses nice.
            p.sendMessage(this.plugin.prefix(display()).append(MM.deserialize("<gray>Round " + this.round
                    + " - stand on</gray> ").append(Component
                            .translatable(m.translationKey()).color(NamedTextColor.WHITE))));
        }
    }

    /** A readable name for a block. */
    static String nice(final Material m) {
        // E.g. OAK_LOG becomes "oak log", then "Oak log".
        final String s = m.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    @Override
    void tick() {
        if (this.left == Integer.MAX_VALUE) return; // between rounds
        for (final Player p : alivePlayers()) {
            // Players already done skip the check but still see the clock.
            if (this.found.contains(p.getUniqueId())) {
                p.sendActionBar(MM.deserialize("<green>Found it!</green> <gray>Waiting for the others \u00b7 "
                        + clock(this.left) + "</gray>"));
                continue;
            }
            // A player with no target entry gets no action bar and can never be marked found.
            final Material want = this.target.get(p.getUniqueId());
            if (want != null)
                p.sendActionBar(MM.deserialize("<aqua>Find:</aqua> <white>" + nice(want)
                        + "</white> <gray>\u00b7 " + clock(this.left) + "</gray>"));
            final Block feet = p.getLocation().getBlock();
            // Standing either inside it or on it both count.
            if (want != null && (feet.getType() == want || feet.getRelative(0, -1, 0).getType() == want)) {
                this.found.add(p.getUniqueId());
                tellAll("<green>\u2714</green> <white>" + p.getName() + "</white> <gray>found their</gray> <white>"
                        + nice(want) + "</white>");
                p.playSound(p, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.4f);
                firework(p);
            }
        }

        // The decrement comes after the checks, so a player reaching the block on the final tick
        // still counts.
        this.left--;
        // These warnings fire on the tick that brings left down to 60, 30 or 10.
        if (this.left == 60 || this.left == 30 || this.left == 10)
            titleAll("", "<gold>" + this.left + " seconds left!</gold>", Sound.BLOCK_NOTE_BLOCK_HAT);

        // The empty check keeps containsAll from ending a round when nobody is alive.
        final boolean everyone = !this.alive.isEmpty() && this.found.containsAll(this.alive);
        if (this.left > 0 && !everyone) return;

        // Round over - anyone still looking is out.
        if (this.found.isEmpty()) tellAll("<yellow>Nobody found their block - everyone stays in!</yellow>");
        else for (final Player p : alivePlayers())
            if (!this.found.contains(p.getUniqueId()))
                out(p, "<gray>didn't find</gray> <white>" + nice(this.target.get(p.getUniqueId())) + "</white>");

        this.left = Integer.MAX_VALUE; // pause between rounds
        // The next round is only scheduled while the game is not over. The state check stops a
        // finished game from restarting after the delay.
        if (!over())
            later(60L, () -> { if (this.state == State.RUNNING) nextRound(); });
    }

    @Override
    void cleanupRound() {
        // Both collections are rebuilt by nextRound, so clearing leaves no stale targets for a
        // later game.
        this.target.clear();
        this.found.clear();
    }

    @Override
    void left(final Player p) {
        // Dropping the target stops the sidebar and tick from treating the leaver as still
        // playing.
        this.target.remove(p.getUniqueId());
        // A player who found theirs and left no longer keeps "nobody found it" from applying.
        this.found.remove(p.getUniqueId());
    }

    @Override
    List<String> sidebar() {
        final List<String> out = new ArrayList<>();
        out.add("<gray>Round</gray> <white>" + this.round + "</white>");
        // During the pause the clock reads 0 instead of the sentinel.
        out.add("<gray>Time</gray> <white>" + clock(this.left == Integer.MAX_VALUE ? 0 : this.left) + "</white>");
        out.add(" ");
        // Eliminated players are struck through; living ones show a check once found and an
        // ellipsis while searching.
        for (final UUID u : this.players.keySet())
            if (!this.alive.contains(u)) out.add("<dark_gray><st>" + name(u) + "</st></dark_gray>");
            else out.add((this.found.contains(u) ? "<green>\u2714 " : "<yellow>\u2026 ") + name(u)
                    + "</" + (this.found.contains(u) ? "green" : "yellow") + ">");
        return out;
    }

    @Override
    String barText() {
        // The bar is hidden (null) whenever the game is not running.
        return this.state == State.RUNNING ? "<aqua>Block Shuffle</aqua> <gray>\u00b7 round "
                + this.round + " \u00b7</gray> <white>"
                + clock(this.left == Integer.MAX_VALUE ? 0 : this.left) + "</white>" : null;
    }

    @Override
    float barProgress() {
        // Guards division before the first round has set a length; the between-rounds sentinel
        // is an empty bar, as the time shows 0.
        return this.length <= 0 ? 1f : (float) (this.left == Integer.MAX_VALUE ? 0 : this.left) / this.length;
    }

}
