package tech.quavonex.games;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.Vector;

/**
 * One of the games this plugin can host.
 *
 * <p>Every world name is built from {@link #id} and {@link #instance}, so
 * several instances of the same game can each run their own arena at the
 * same time. The default instance uses the plain names.
 *
 * <p>The base class owns everything the games share: joining and leaving,
 * resetting players, eliminations, the countdown, the sidebar and the end of
 * a round. A subclass supplies the world, the kit, the rules, and the HUD text.
 *
 * <p>Games that override {@link #loops()} keep their arena between rounds:
 * it is built when the first player joins and removed again when it empties.
 */
abstract class Game implements Listener {
    enum State { IDLE, STARTING, RUNNING, ENDING }

    protected static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * One character per sidebar entry, so at most 16 distinct entries; refresh never uses more
     * than 15.
     */
    private static final String ENTRIES = "0123456789abcdef";

    protected final QuavonexGames plugin;

    /** The game's id, also its config section under "games.". */
    protected final String id;

    /** The suffix appended to {@link #id} for the worlds this instance owns; "" for the default instance. */
    protected final String instance;

    protected final Random random = new Random();
    protected State state = State.IDLE;

    /** Everyone currently in this game, keyed by uuid -> last known name. */
    protected final Map<UUID, String> players = new LinkedHashMap<>();

    /** Who is still in the round. */
    protected final Set<UUID> alive = new LinkedHashSet<>();

    /** The gamemode each player had when joining, put back on leaving. */
    protected final Map<UUID, GameMode> modeBefore = new HashMap<>();

    /** The arena world; null while none is built. */
    protected World world;

    /** The map this arena was built from, when the game uses maps. */
    protected Maps map;

    protected int time;            // seconds the current round has run
    protected int countdown = -1;  // seconds until the round begins, or until the next looping round
    protected int startedWith;

    /** Movement is locked while the countdown runs. */
    protected boolean frozen;

    // The sidebar uses fixed entries whose displayed text is updated in place.
    private BossBar bar;
    private Scoreboard board;
    private Objective side;
    private int lines;

    static final String SIDEBAR_TITLE = "<gradient:#4fd1ff:#a66bff><bold>MINIGAMES</bold></gradient>";

    /**
     * @param instance the suffix for the worlds this instance's arena uses, or
     *                 "" (or null) for the default instance.
     */
    Game(QuavonexGames plugin, String id, String instance) {
        this.plugin = plugin;
        this.id = id;
        this.instance = instance == null ? "" : instance;
        // Every world this instance may use is claimed as soon as the instance exists.
        Worlds.claim(worldNames().toArray(new String[0]));
    }

    /**
     * {@code base} with this instance's suffix appended, or {@code base}
     * unchanged when this is the default instance.
     */
    protected String w(String base) {
        // With id "spleef" and instance "2" this gives "spleef_2"; the default instance keeps
        // "spleef".
        return instance.isEmpty() ? base : base + "_" + instance;
    }

    /**
     * {@code base} with this instance's suffix and {@code extra} appended, or
     * {@code base + extra} when this is the default instance.
     */
    protected String w(String base, String extra) {
        return w(base) + extra;
    }

    /** The id plus the instance, as typed in commands; just {@link #id} for the default instance. */
    String key() {
        return instance.isEmpty() ? id : id + " " + instance;
    }

    /** True when this instance has no reason to stay loaded. */
    boolean idle() {
        return players.isEmpty() && state == State.IDLE && world == null;
    }

    ConfigurationSection cfg() {
        ConfigurationSection c = plugin.getConfig().getConfigurationSection("games." + id);
        // An empty section is created when none exists, so callers always get a section and their
        // defaults apply.
        return c != null ? c : plugin.getConfig().createSection("games." + id);
    }

    /** The display name from config. */
    String display() {
        return cfg().getString("name", id);
    }

    /** The fewest players a round can start with - from config. */
    int minPlayers() {
        // Never below 1, even when config says 0 or less.
        return Math.max(1, cfg().getInt("min-players", 2));
    }

    /**
     * True for games that keep their world and run rounds on their own once
     * players are there. For these, {@link #start} does nothing.
     */
    boolean loops() {
        return false;
    }

    /** Build the arena. Throwing leaves the game idle. */
    abstract World makeWorld() throws Exception;

    /** The names of this game's worlds; they are claimed when the game is made. */
    List<String> worldNames() {
        return List.of(w(id));
    }

    /** True when {@code w} is one of this game's worlds. */
    boolean inGame(World w) {
        // The world name is lowercased before the lookup, so worldNames() must return lowercase
        // names.
        return w != null && worldNames().contains(w.getName().toLowerCase(Locale.ROOT));
    }

    boolean has(Player p) {
        return players.containsKey(p.getUniqueId());
    }

    boolean playing(Player p) {
        // Being alive is not enough: contestants only count as playing once the state is RUNNING.
        return alive.contains(p.getUniqueId()) && state == State.RUNNING;
    }

    // ---------------- abilities ----------------

    /** Give kits, teleport to spawns - before the countdown. */
    abstract void prepare(List<Player> in);

    /** The countdown finished - the round is live. */
    abstract void begin();

    /** One second of the round. */
    abstract void tick();

    /** The game-specific sidebar lines - framed with the shared header and footer. */
    abstract List<String> sidebar();

    /** Where a spectator watches from. */
    abstract Location watchSpot();

    int countdownSeconds() { return cfg().getInt("countdown", 10); }

    /** Whether movement is locked during the countdown. */
    boolean freezeOnCountdown() { return true; }

    /** Whether hunger drains during the round. */
    boolean hunger() { return false; }

    /** Whether a playing player may break or place this block. */
    boolean build(Player p, Block b, boolean place) { return false; }

    /** A playing contestant took damage. The default cancels it. */
    void damage(EntityDamageEvent e, Player victim) { e.setCancelled(true); }

    /** A playing contestant died. The default clears the drops and puts them out. */
    void died(Player p, PlayerDeathEvent e) {
        e.getDrops().clear();
        e.setDroppedExp(0);
        out(p, null);
    }

    /** Where a contestant who is still in comes back after dying. */
    Location respawn(Player p) { return watchSpot(); }

    /** The Y below which a player has fallen; Integer.MIN_VALUE turns it off. */
    int fallLine() { return Integer.MIN_VALUE; }

    void fell(Player p) { out(p, "<gray>fell off</gray>"); }

    // ---------------- deciding the round ----------------

    /** Are there few enough left standing to have a result? */
    boolean over() { return alive.size() <= (startedWith <= 1 ? 0 : 1); }

    /** Who won, when the round reports one. */
    Collection<UUID> winners() { return new ArrayList<>(alive); }

    /** Undo what the round changed, once it has ended. */
    void cleanupRound() {}

    // ---------------- the hooks the listeners use ----------------

    /** A player in this game interacted in its world. */
    void interact(PlayerInteractEvent e) {}

    void projectile(ProjectileHitEvent e) {}

    /** Whether a playing player may pick this item up. */
    boolean canPickUp(Player p, Item item) { return true; }

    /** Whether a playing player may drop items. */
    boolean canDrop(Player p) { return true; }

    /** Whether blocks broken in the arena drop items. */
    boolean drops() { return true; }

    /** Run {@code r} after {@code ticks} ticks, at least one. */
    protected void later(long ticks, Runnable r) {
        // A delay of 0 or less still waits one tick.
        Bukkit.getScheduler().runTaskLater(plugin, r, Math.max(1L, ticks));
    }

    void fastTick(long ticks) {}

    /** The uuids in the first non-empty shottycore-party metadata list, or an empty list. */
    static List<UUID> party(Player p) {
        for (MetadataValue v : p.getMetadata("shottycore-party")) {
            // The first list that holds at least one UUID wins; entries that are not UUIDs are
            // skipped.
            if (v.value() instanceof Collection<?> list && !list.isEmpty()) {
                List<UUID> out = new ArrayList<>();
                for (Object o : list) if (o instanceof UUID id) out.add(id);
                if (!out.isEmpty()) return out;
            }
        }
        return List.of();
    }

    /** The player, then their online party members who are also in this game. */
    protected List<Player> partyHere(Player p) {
        List<Player> out = new ArrayList<>(List.of(p));
        for (UUID u : party(p)) {
            Player o = Bukkit.getPlayer(u);
            // The player is already first in the list, so they are never added twice.
            if (o != null && !o.equals(p) && has(o)) out.add(o);
        }
        return out;
    }

    // ---------------- helpers ----------------

    /** The game's players who are online. */
    protected List<Player> online() {
        List<Player> out = new ArrayList<>();
        for (UUID u : players.keySet()) {
            Player p = Bukkit.getPlayer(u);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** The online players still in the round. */
    protected List<Player> alivePlayers() {
        List<Player> out = new ArrayList<>();
        for (UUID u : alive) {
            Player p = Bukkit.getPlayer(u);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** The last known name of a player in this game. */
    protected String name(UUID u) {
        return players.getOrDefault(u, "?");
    }

    protected void tell(CommandSender s, String mini) {
        plugin.tell(s, mini);
    }

    protected void tellAll(String mini) {
        for (Player p : online()) tell(p, mini);
    }

    protected void title(Player p, String big, String small, Sound sound) {
        p.showTitle(Title.title(MM.deserialize(big), MM.deserialize(small),
                Title.Times.times(Duration.ofMillis(150), Duration.ofMillis(2200), Duration.ofMillis(600))));
        if (sound != null) p.playSound(p, sound, 1f, 1f);
    }

    protected void titleAll(String big, String small, Sound sound) {
        for (Player p : online()) title(p, big, small, sound);
    }

    static String clock(int seconds) {
        int s = Math.max(0, seconds);
        // A negative value shows as 0:00; 125 shows as 2:05.
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    /** Clean slate for a player. Inventory is cleared ONLY in this game's worlds. */
    protected void reset(Player p, GameMode mode) {
        // Outside this game's worlds a player's inventory and effects are left alone.
        if (inGame(p.getWorld())) {
            p.getInventory().clear();
            p.setItemOnCursor(null);
            for (PotionEffect e : p.getActivePotionEffects()) p.removePotionEffect(e.getType());
        }
        p.setGameMode(mode);
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        // Health is filled to the player's max health attribute, or to 20 when there is none.
        p.setHealth(max == null ? 20 : max.getValue());
        p.setFoodLevel(20);
        p.setSaturation(5f);
        p.setExp(0);
        p.setLevel(0);
        p.setFireTicks(0);
        p.setFallDistance(0);
        p.setGlowing(false);
        p.setAllowFlight(mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR);
    }

    protected void place(Player p, Location at) {
        // Fall distance and velocity are cleared before the teleport, so no fall damage or
        // momentum is carried over.
        p.setFallDistance(0);
        p.setVelocity(new Vector());
        p.teleport(at);
    }

    /** Spectator, moved to the watch spot when outside the arena or below the fall line. */
    protected void spectate(Player p) {
        p.setGameMode(GameMode.SPECTATOR);
        Location w = watchSpot();
        // With the fall line off, fallLine() + 1 is Integer.MIN_VALUE + 1 and no Y is below it, so
        // only players outside the arena are moved.
        if (w != null && (!inGame(p.getWorld()) || p.getLocation().getY() < fallLine() + 1)) place(p, w);
    }

    /** Someone is out of the round. */
    protected void out(Player p, String why) {
        // Removing from alive first makes a second call for the same player a no-op, so the
        // message and the end check happen only once.
        if (!alive.remove(p.getUniqueId())) return;
        String left = alive.size() + " left";
        Component msg = plugin.prefix(display())
                .append(MM.deserialize("<red>\u2620</red> <white>" + p.getName() + "</white> " + (why == null ? "<gray>is out</gray>" : why)
                        + " <dark_gray>-</dark_gray> <yellow>" + left + "</yellow>"));
        for (Player o : online()) o.sendMessage(msg);
        // A couple of ticks later, so the death handling has finished before they become a spectator.
        later(2, () -> {
            // These are rechecked because the player may have quit, left, or been put into a new
            // round within the two ticks.
            if (p.isOnline() && has(p) && !alive.contains(p.getUniqueId())) spectate(p);
        });
        // One tick later, so several eliminations in the same tick decide the round only once.
        later(1, this::checkEnd);
    }

    /** End the running round once {@link #over()} says so. */
    protected void checkEnd() {
        if (state == State.RUNNING && over()) finish(winners());
    }

    protected void firework(Player p) {
        if (!p.isOnline()) return;
        // Up to 3 blocks off on X and Z, one block above the player.
        Location at = p.getLocation().add(random.nextInt(7) - 3, 1, random.nextInt(7) - 3);
        p.getWorld().spawn(at, Firework.class, fw -> {
            FireworkMeta m = fw.getFireworkMeta();
            m.addEffect(FireworkEffect.builder().with(FireworkEffect.Type.BALL_LARGE)
                    .withColor(Color.AQUA, Color.ORANGE).withFade(Color.YELLOW).trail(true).build());
            m.setPower(1);
            fw.setFireworkMeta(m);
        });
    }

    // ---------------- joining, leaving, starting ----------------

    void join(Player p) {
        if (has(p)) { tell(p, "<gray>You're already in " + display() + ".</gray>"); return; }
        // One game at a time - leave any other one first
        for (Game g : plugin.games()) if (g != this && g.has(p)) g.leave(p, false);

        players.put(p.getUniqueId(), p.getName());
        // An existing entry is kept, so the mode saved on the first join is the one put back.
        modeBefore.putIfAbsent(p.getUniqueId(), p.getGameMode());

        if (loops()) {
            // The arena is built when the first player joins
            try {
                if (world == null) arenaUp();
            } catch (Exception ex) {
                plugin.getLogger().warning("Could not make the " + id + " arena: " + ex);
                players.remove(p.getUniqueId());
                tell(p, "<red>The arena could not be made - tell a staff member.</red>");
                return;
            }
            // The teleport comes before reset so that reset's inGame check sees the arena world
            // and clears the inventory; reset in the old world would keep the player's items.
            place(p, watchSpot());
            reset(p, GameMode.ADVENTURE);
            show(p);
            if (state != State.IDLE) {
                p.setGameMode(GameMode.SPECTATOR); // a round is on or counting down - wait for the next
                tell(p, "<gray>A round is on - you're in the next one.</gray>");
            } else
                tell(p, "<green>You're in!</green> <gray>A round starts once " + minPlayers() + " players are here.</gray>");
            return;
        }

        // A player who joins while STARTING before the world is made, or while ENDING, is only added
        // to the list; start() reads the online players again after the world is made, so they are
        // still included. Once the world is made, during the countdown or the round, they watch.
        if (state == State.IDLE) {
            tell(p, "<green>You're in " + display() + ".</green> <gray>It starts when the event starts.</gray>");
        } else if ((state == State.RUNNING || state == State.STARTING) && world != null) {
            // Too late to play, but they can watch
            place(p, watchSpot());
            reset(p, GameMode.SPECTATOR);
            show(p);
            tell(p, "<gray>" + display() + " has started - you're watching this one.</gray>");
        }
    }

    void leave(Player p, boolean quit) {
        UUID u = p.getUniqueId();
        // On a quit there is no one to tell.
        if (!players.containsKey(u)) { if (!quit) tell(p, "<gray>You're not in a game.</gray>"); return; }
        players.remove(u);
        boolean wasIn = alive.remove(u);
        left(p);
        GameMode before = modeBefore.remove(u);
        if (inGame(p.getWorld())) {
            reset(p, before == null ? GameMode.ADVENTURE : before);
            // Send them to the main world's spawn if they are still here a little later and have
            // not joined again.
            if (!quit) later(40, () -> {
                if (p.isOnline() && !has(p) && inGame(p.getWorld()))
                    p.teleport(Bukkit.getWorlds().getFirst().getSpawnLocation());
            });
        }
        hide(p);
        if (wasIn) later(1, this::checkEnd); // one more out may decide the round
        // A looping arena with nobody left comes down a few seconds later if it is still idle
        if (loops() && players.isEmpty() && state != State.RUNNING)
            later(100, () -> { if (players.isEmpty() && state == State.IDLE) arenaDown(); });
    }

    /** Hook for a game to react to a player leaving. */
    void left(Player p) {}

    void start(CommandSender by, boolean force) {
        if (loops()) { tell(by, "<gray>" + display() + " starts its own rounds when " + minPlayers() + " players are at the arena.</gray>"); return; }
        if (state != State.IDLE) { tell(by, "<red>" + display() + " is already " + state.name().toLowerCase(Locale.ROOT) + ".</red>"); return; }
        List<Player> in = online();
        // force only skips the player minimum; at least one online player is still needed.
        if (!in.isEmpty() && (in.size() >= minPlayers() || force)) {
            state = State.STARTING;
            tellAll("<gray>Getting " + display() + " ready...</gray>");
            later(10, () -> {
                // A world that cannot be made leaves the game idle, not stuck STARTING.
                try {
                    world = makeWorld();
                } catch (Exception ex) {
                    plugin.getLogger().warning("Could not make the world for " + id + ": " + ex);
                    tellAll("<red>" + display() + " could not be set up - tell a staff member.</red>");
                    // Back to IDLE so the game can be started again.
                    state = State.IDLE;
                    return;
                }
                // Everyone in the game once the world is up
                beginRound(online());
            });
        } else {
            tell(by, "<red>Not enough players (" + in.size() + "/" + minPlayers() + ").</red>"
                    + (in.isEmpty() ? "" : " <gray>/games start " + key() + " force starts anyway.</gray>"));
        }
    }

    /**
     * Put these players into the round - the countdown runs from here to
     * {@link #begin}. Shared by {@link #start} and {@link #loopWait}.
     */
    protected void beginRound(List<Player> in) {
        // alive and startedWith are set before prepare(), and state becomes STARTING last, once
        // everything is ready.
        alive.clear();
        for (Player p : in) alive.add(p.getUniqueId());
        startedWith = alive.size();
        time = 0;
        makeBoard();
        for (Player p : in) show(p);

        prepare(in);
        if (map != null && !map.credit().isBlank())
            tellAll("<gray>Map:</gray> <white>" + map.credit() + "</white>");
        roundCommand();
        frozen = freezeOnCountdown();
        // At least 1, because second() only ends the countdown when it drops from above 0 to 0; a
        // configured 0 still gives one second of countdown.
        countdown = Math.max(1, countdownSeconds());
        state = State.STARTING;
    }

    /**
     * For looping games, runs the configured round command from the console
     * ten ticks before the countdown ends. Blank means no command.
     */
    private void roundCommand() {
        String cmd = plugin.getConfig().getString("round-command", "event round {game}");
        // Only looping games run the round command; a blank or missing setting turns it off.
        if (!loops() || cmd == null || cmd.isBlank()) return;

        // Only when QuavonexEvents is installed to handle it
        if (Bukkit.getPluginManager().getPlugin("QuavonexEvents") == null) return;

        // Ten ticks before the countdown ends. loopWait's call counts the first second down at
        // once, so a 10 second countdown goes live 9 * 20 = 180 ticks later and this waits 170.
        // With 1 second or less the delay is clamped to 0, which later() raises to 1 tick.
        later(Math.max(0L, (countdownSeconds() - 1) * 20L - 10L), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                        cmd.replace("{game}", id));
            } catch (RuntimeException ignored) {
                // A failing command does not stop the round.
            }
        });
    }

    /** Called once a second: the wait between looping rounds, the countdown or the round, then the HUD. */
    void second() {
        // loopWait runs before the countdown branch on purpose: on the second it calls beginRound
        // the state is already STARTING, so the same call shows the first countdown number and
        // counts it down.
        if (loops() && state == State.IDLE && world != null) loopWait();

        if (state == State.STARTING && countdown > 0) {
            // Titles show on every multiple of 5 and on the last five seconds: from 15 they show
            // 15, 10, 5, 4, 3, 2, 1.
            if (countdown <= 5 || countdown % 5 == 0)
                titleAll("<yellow><bold>" + countdown + "</bold></yellow>",
                        "<gray>" + MM.stripTags(display()) + "</gray>", Sound.BLOCK_NOTE_BLOCK_PLING);
            // The round goes live in the same second that "1" was shown.
            if (--countdown == 0) {
                frozen = false;
                state = State.RUNNING;
                titleAll("<green><bold>GO!</bold></green>", "", Sound.ENTITY_PLAYER_LEVELUP);
                begin();
            }
        } else if (state == State.RUNNING) {
            time++;
            tick();
            // tick() may already have ended the round, so the end is only checked while it is
            // still running.
            if (state == State.RUNNING) checkEnd();
        }
        refresh();
    }

    /** Between rounds, for the looping arenas. */
    private void loopWait() {
        List<Player> in = online();
        // Dropping below the minimum resets the wait, so the full between-rounds time runs again
        // once enough players are back.
        if (in.size() < minPlayers()) { countdown = -1; return; }
        if (countdown < 0) {
            // The first second only announces the wait. With between-rounds 10 the round begins
            // ten calls later, and the sounds play as the count reaches 3, 2 and 1.
            countdown = cfg().getInt("between-rounds", 10);
            tellAll("<green>Next round in " + countdown + "s.</green>");
            return;
        }
        if (--countdown > 0) {
            if (countdown <= 3) for (Player p : in) p.playSound(p, Sound.BLOCK_NOTE_BLOCK_HAT, 1, 1);
            return;
        }
        countdown = -1;
        // beginRound does not reset players itself, so the kit and health are cleaned here first.
        for (Player p : in) reset(p, GameMode.ADVENTURE);
        beginRound(in);
    }

    // ---------------- ending ----------------

    /**
     * Ends the round: announces the result, runs the win commands, and after
     * a delay either rebuilds a looping arena or sends everyone back and
     * removes the worlds.
     */
    void finish(Collection<UUID> winners) {
        // Only a RUNNING or STARTING round can finish; setting ENDING straight away makes any
        // repeated call a no-op.
        if (state != State.RUNNING && state != State.STARTING) return;
        // A round stopped during the countdown is not "real": it shows no titles, runs no win
        // commands and waits only one second.
        boolean real = state == State.RUNNING;
        state = State.ENDING;

        List<String> names = new ArrayList<>();
        for (UUID u : winners) names.add(name(u));
        if (real && !names.isEmpty()) {
            String who = String.join(", ", names);
            titleAll("<gold><bold>" + who + "</bold></gold>",
                    "<yellow>win" + (names.size() == 1 ? "s" : "") + " " + MM.stripTags(display()) + "!</yellow>",
                    Sound.UI_TOAST_CHALLENGE_COMPLETE);

            for (UUID u : winners) {
                Player p = Bukkit.getPlayer(u);
                if (p == null) continue;
                // Five fireworks per winner, 12 ticks apart, at 0, 12, 24, 36 and 48 ticks;
                // later() turns the 0 into 1.
                for (int i = 0; i < 5; i++) later(i * 12L, () -> firework(p));
            }
            // Reward commands run from the console, only when at least two started.
            List<String> winCmds = plugin.getConfig().getStringList("win-commands");
            if (!winCmds.isEmpty() && startedWith >= 2) {
                for (String raw : winCmds) {
                    // {winners} is the names joined by spaces, {players} is how many started, and
                    // {game} is the id without the instance.
                    String cmd = raw.replace("{winners}", String.join(" ", names))
                            .replace("{players}", String.valueOf(startedWith))
                            .replace("{game}", id);
                    try {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    } catch (RuntimeException e) {
                        plugin.getLogger().warning("Win command failed: " + cmd + " (" + e + ")");
                    }
                }
            }
        } else if (real) {
            titleAll("<gray><bold>Round over</bold></gray>", "<gray>nobody won</gray>", Sound.BLOCK_BEACON_DEACTIVATE);
        }
        plugin.getLogger().info(key() + " ended"
                + (names.isEmpty() ? " with no winner" : ": " + String.join(", ", names) + " won")
                + " (" + startedWith + " started)");
        refresh();

        // The wait is in seconds, so the default end-seconds of 8 is 160 ticks.
        int wait = real ? cfg().getInt("end-seconds", 8) : 1;
        later(wait * 20L, () -> {
            // A looping arena closed meanwhile may already be on its next round.
            if (loops() && state != State.ENDING) return;
            cleanupRound();
            // alive is cleared only after cleanupRound, so cleanupRound can still see who was
            // left.
            alive.clear();
            if (loops()) {
                // Next round on the same world: everyone back to the watch spot, then rebuild.
                for (Player p : online()) {
                    reset(p, GameMode.ADVENTURE);
                    place(p, watchSpot());
                }
                // A failed rebuild is only logged; the arena still goes back to IDLE for the next
                // round.
                try {
                    rebuild();
                } catch (Exception ex) {
                    plugin.getLogger().warning("Could not rebuild the " + id + " arena: " + ex);
                }

                state = State.IDLE;
                countdown = -1;
                if (players.isEmpty()) arenaDown();
                return;
            }
            for (Player p : online()) {
                if (inGame(p.getWorld())) reset(p, GameMode.ADVENTURE);
                hide(p);
                sendBack(p);
            }
            // cleanup waits for the worlds to empty
            later(60, this::cleanup);
        });
    }

    void stop(CommandSender by) {
        // With no round on, this only lets the waiting players go.
        if (state == State.IDLE && !loops()) {
            int n = players.size();
            players.clear();
            tell(by, "<gray>No game is on" + (n > 0 ? "; the " + n + " waiting were let go." : ".") + "</gray>");
            return;
        }
        if (loops()) {
            // Every player leaves first, then the arena comes down without the five second wait.
            for (Player p : online()) leave(p, false);
            if (state != State.IDLE) {
                state = State.IDLE;
                alive.clear();
            }
            countdown = -1;
            arenaDown();
            tell(by, "<gray>" + display() + " closed.</gray>");
            return;
        }
        if (state == State.ENDING) { tell(by, "<gray>" + display() + " is already ending.</gray>"); return; }
        tellAll("<red>The game was stopped.</red>");
        // No winners are passed, so a running round ends with "nobody won".
        finish(List.of());
        tell(by, "<gray>Stopped.</gray>");
    }

    private void sendBack(Player p) {
        String cmd = plugin.getConfig().getString("leave-command", "event leave");
        if (cmd != null && !cmd.isBlank()) {
            // Run as the player; a failing command does not stop the rest of the send-back.
            try { p.performCommand(cmd); } catch (RuntimeException ignored) {}
        }
        // Drop them from the game shortly after, and send anyone still in the
        // arena to the main world's spawn.
        later(5, () -> { if (p.isOnline() && has(p)) leave(p, false); });
        later(60, () -> {
            if (p.isOnline() && inGame(p.getWorld()))
                p.teleport(Bukkit.getWorlds().getFirst().getSpawnLocation());
        });
    }

    private int cleanupTries;

    private void cleanup() {
        // Every world of the game is checked, not only the main one; after enough tries it goes ahead anyway.
        boolean empty = true;
        for (String n : worldNames()) { World w = Bukkit.getWorld(n); if (w != null && !w.getPlayers().isEmpty()) empty = false; }
        // Retries every 40 ticks up to 15 times, about 30 seconds, then removes the worlds even
        // with players still in them.
        if (!empty && cleanupTries++ < 15) { later(40, this::cleanup); return; }
        cleanupTries = 0;
        for (String n : worldNames()) Worlds.remove(plugin, n, true);
        world = null;
        map = null;
        players.clear();
        alive.clear();
        bar = null;
        board = null;
        side = null;
        state = State.IDLE;
        countdown = -1;
    }

    /** Open the looping arena. */
    void arenaUp() throws Exception {
        world = makeWorld();
    }

    /** Put a looping arena back to its starting state between rounds. */
    void rebuild() throws Exception {}

    /** Remove the arena world(s) and forget them. */
    void arenaDown() {
        for (String n : worldNames()) Worlds.remove(plugin, n, true);
        world = null;
        map = null;
        board = null;
        side = null;
        bar = null;
    }

    /** Sends everyone in the arena home and removes its worlds. */
    void shutdown() {
        for (Player p : online()) {
            if (inGame(p.getWorld())) {
                reset(p, modeBefore.getOrDefault(p.getUniqueId(), GameMode.ADVENTURE));
                p.teleport(Bukkit.getWorlds().getFirst().getSpawnLocation());
            }
            hide(p);
        }
        // Only worlds that are loaded are removed.
        for (String n : worldNames()) if (Bukkit.getWorld(n) != null) Worlds.remove(plugin, n, false);
        state = State.IDLE;
    }

    // ---------------- scoreboard ----------------

    private void makeBoard() {
        // The old bar is hidden from every online player before it is replaced; otherwise they
        // would keep showing a bar that is no longer updated.
        if (bar != null) for (Player p : Bukkit.getOnlinePlayers()) p.hideBossBar(bar);
        board = Bukkit.getScoreboardManager().getNewScoreboard();
        side = board.registerNewObjective("game", Criteria.DUMMY,
                MM.deserialize(plugin.getConfig().getString("scoreboard.title", SIDEBAR_TITLE)));
        side.setDisplaySlot(DisplaySlot.SIDEBAR);
        // hide the score numbers
        side.numberFormat(NumberFormat.blank());
        lines = 0;
        bar = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.BLUE, BossBar.Overlay.PROGRESS);
        boardMade(board);
    }

    /** Add the game's own teams to a new board. */
    void boardMade(Scoreboard b) {}

    protected Scoreboard board() {
        return board;
    }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yy");

    /**
     * Every game's sidebar gets the same frame: a title line with the date, a
     * blank spacer, up to 11 of the game's own rows, then the configured footer.
     */
    List<String> framed(List<String> body) {
        List<String> out = new ArrayList<>();
        out.add("<white><bold>" + MM.stripTags(display()).toUpperCase(Locale.ROOT) + "</bold></white> <dark_gray>· "
                + LocalDate.now().format(DATE) + "</dark_gray>");
        out.add(" ");
        // Keeps the whole sidebar within 15 lines: 2 header lines, at most 11 body rows and 2
        // footer lines.
        for (int i = 0; i < Math.min(11, body.size()); i++) out.add(body.get(i));
        String footer = plugin.getConfig().getString("scoreboard.footer", "");
        if (!footer.isBlank()) { out.add("  "); out.add(footer); }
        return out;
    }

    protected void show(Player p) {
        if (board != null) p.setScoreboard(board);
        if (bar != null) p.showBossBar(bar);
    }

    protected void hide(Player p) {
        // The main scoreboard is only restored if the player still shows this game's board; a
        // board set by something else is left alone.
        if (board != null && p.getScoreboard() == board) p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        if (bar != null) p.hideBossBar(bar);
    }

    /** The bar's text; null leaves it as it is. */
    String barText() { return null; }

    float barProgress() { return 1f; }

    protected void refresh() {
        if (side != null) {
            List<String> l = framed(state == State.IDLE ? List.of("<gray>Waiting for players</gray>") : sidebar());
            // Fixed entries whose custom name carries the line, so lines update in place.
            int n = Math.min(15, l.size());
            for (int i = 0; i < n; i++) {
                // Each entry is a colour code followed by a reset, so it draws as no text and the
                // custom name is what shows. Line i always uses the same entry, so its text can be
                // updated in place.
                String entry = "§" + ENTRIES.charAt(i) + "§r";
                Score score = side.getScore(entry);
                // Sidebars sort by descending score, so the first line gets the highest: with 15
                // lines the first scores 15 and the last 1.
                score.setScore(n - i);
                score.customName(MM.deserialize(l.get(i)));
            }
            // Entries from a longer previous render are removed, so shrinking from 15 lines to 10
            // clears entries 10 to 14.
            for (int i = n; i < lines; i++) board.resetScores("§" + ENTRIES.charAt(i) + "§r");
            lines = n;
        }
        if (this.bar != null) {
            String t = barText();
            // During the countdown this text replaces whatever barText() returns, and the bar is
            // shown full.
            if (state == State.STARTING) t = "<yellow>Starting in " + Math.max(0, countdown) + "...</yellow>";
            if (t != null) {
                this.bar.name(MM.deserialize(t));
                // The progress is clamped to the 0 to 1 range the bar accepts.
                this.bar.progress(Math.max(0, Math.min(1, state == State.STARTING ? 1f : barProgress())));
            }
        }
    }

    // ---------------- maps ----------------

    /**
     * Pick this round's map: the one chosen for the next round if there was
     * one, otherwise a random one. The choice is used up by this call.
     */
    protected Maps chooseMap() {
        String want = nextMap;
        // The choice is cleared before the lookup, so a name that no longer matches a map falls
        // back to a random one and is not kept.
        nextMap = null;
        if (want != null) {
            for (Maps m : Maps.of(plugin, id)) if (m.name().equalsIgnoreCase(want)) return m;
        }
        return Maps.pick(plugin, id, random);
    }

    /** Choose the next round's map, or "random"; false when no map has that name. */
    boolean pickMap(String name) {
        if (name.equalsIgnoreCase("random")) { nextMap = null; return true; }
        // The map's own name is stored, not the typed one, so its case matches the map.
        for (Maps m : Maps.of(plugin, id)) if (m.name().equalsIgnoreCase(name)) { nextMap = m.name(); return true; }
        return false;
    }

    /** Held until the next round, or cleared back to random. */
    private String nextMap;

    /**
     * Build the game's world, report how long it took, and remove it again
     * five seconds later if the game is still unused.
     */
    void worldTest(CommandSender s) {
        // The test only runs on an unused game, so it never replaces a live arena's world.
        if (state != State.IDLE || world != null || !players.isEmpty()) {
            tell(s, "<red>" + display() + " is in use - try when it's empty.</red>");
            return;
        }
        long t0 = System.currentTimeMillis();
        try {
            world = makeWorld();
        } catch (Exception ex) {
            tell(s, "<red>" + display() + ": could not make the world: " + ex + "</red>");
            world = null;
            return;
        }
        Location w = watchSpot();
        tell(s, display() + " <green>world made in " + (System.currentTimeMillis() - t0) + " ms</green> <gray>("
                + world.getName() + (map != null ? ", map " + map.name() : ", built in")
                + ", watch spot " + (w == null ? "none" : w.getBlockX() + " " + w.getBlockY() + " " + w.getBlockZ()) + ")</gray>");
        String more = describe();
        if (more != null) tell(s, "<gray>" + more + "</gray>");
        // 100 ticks is five seconds. The world is only removed if the game is still unused by
        // then; players waiting for a game that doesn't loop are not in it.
        later(100, () -> {
            if (state != State.IDLE || loops() && !players.isEmpty()) return;
            for (String n : worldNames()) Worlds.remove(plugin, n, true);
            world = null;
            map = null;
            tell(s, display() + " <gray>test world removed.</gray>");
        });
    }

    /** Extra detail for the world test, or null. */
    String describe() {
        return null;
    }

    // ---------------- status ----------------

    void status(CommandSender s) {
        tell(s, display()
                + (instance.isEmpty() ? "" : " <dark_gray>(" + instance + ")</dark_gray>")
                + " <dark_gray>-</dark_gray> <white>" + state.name().toLowerCase(Locale.ROOT) + "</white>"
                + " <gray>· " + players.size() + " in, " + alive.size() + " playing"
                + (state == State.RUNNING ? ", " + clock(time) : "")
                + (map != null ? ", map " + map.name() : "") + "</gray>");
    }

    // ================================================================
    //  Events - only acted on in this game's worlds or for its players
    // ================================================================

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        if (has(e.getPlayer())) leave(e.getPlayer(), true);
    }

    /** Leaving the arena by changing world counts as leaving the game. */
    @EventHandler
    public void onWorld(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        // Counted as a quit, so there is no "not in a game" message and no delayed teleport. leave
        // only resets players still in the arena, so the saved mode is put back here.
        if (has(p) && inGame(e.getFrom()) && !inGame(p.getWorld())) {
            GameMode before = modeBefore.get(p.getUniqueId());
            leave(p, true);
            if (before != null) p.setGameMode(before);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFood(FoodLevelChangeEvent e) {
        // Only a drop in food is cancelled; eating still works.
        if (e.getEntity() instanceof Player p && inGame(p.getWorld()) && (!hunger() || state != State.RUNNING)
                && e.getFoodLevel() < p.getFoodLevel()) e.setCancelled(true);
    }

    /** Only playing contestants can be hurt in the arena. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p) || !inGame(p.getWorld())) return;
        // Contestants are not playing during the countdown either, so they cannot be hurt before
        // GO.
        if (!playing(p)) {
            // protect them, and pull them out of the void
            e.setCancelled(true);
            // The move happens a tick later, outside the damage event.
            if (e.getCause() == EntityDamageEvent.DamageCause.VOID && watchSpot() != null) later(1, () -> place(p, watchSpot()));
            return;
        }
        damage(e, p);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        if (!has(p) || !inGame(p.getWorld())) return;
        // The message is cleared for every player of this game who dies in the arena, not only for
        // playing contestants.
        e.deathMessage(null); // no vanilla death message

        if (playing(p)) died(p, e);
    }

    /** Contestants still in come back at {@link #respawn}, everyone else at the watch spot as a spectator. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        if (!has(p) || world == null) return;
        Location at = alive.contains(p.getUniqueId()) ? respawn(p) : watchSpot();
        if (at != null) e.setRespawnLocation(at);
        // A tick after the respawn, so the spectator mode is set once the player is back in the
        // world.
        if (!alive.contains(p.getUniqueId())) later(1, () -> { if (p.isOnline() && has(p)) p.setGameMode(GameMode.SPECTATOR); });
    }

    // ---------------- building ----------------

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (!inGame(e.getBlock().getWorld())) return;
        // Creative players who are not in this game may break blocks in the arena freely.
        if (e.getPlayer().getGameMode() == GameMode.CREATIVE && !has(e.getPlayer())) return;
        if (!playing(e.getPlayer()) || !build(e.getPlayer(), e.getBlock(), false)) e.setCancelled(true);
        else if (!drops()) e.setDropItems(false);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (!inGame(e.getBlock().getWorld())) return;
        // Creative players outside the game may build freely
        if (e.getPlayer().getGameMode() == GameMode.CREATIVE && !has(e.getPlayer())) return;
        if (!playing(e.getPlayer()) || !build(e.getPlayer(), e.getBlock(), true)) e.setCancelled(true);
    }

    // ---------------- the arena itself ----------------

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (!has(p) || !inGame(p.getWorld())) return;
        Location from = e.getFrom(), to = e.getTo();
        // Only X and Z are compared, so jumping, falling and turning the head still work during
        // the freeze.
        if (frozen && state == State.STARTING && alive.contains(p.getUniqueId())
                && (from.getX() != to.getX() || from.getZ() != to.getZ())) {
            Location back = from.clone();
            // The new yaw and pitch are kept so the player can still look around while held in
            // place.
            back.setYaw(to.getYaw());
            back.setPitch(to.getPitch());
            e.setTo(back);
            return;
        }
        int line = fallLine();
        if (line != Integer.MIN_VALUE && to.getY() < line) {
            if (playing(p)) fell(p);
            else if (p.getGameMode() != GameMode.SPECTATOR && watchSpot() != null) place(p, watchSpot());
        }
    }

    /** Interactions by this game's players in its worlds go to {@link #interact}. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent e) {
        if (!has(e.getPlayer()) || !inGame(e.getPlayer().getWorld())) return;
        interact(e);
    }

    @EventHandler
    public void onProjectile(ProjectileHitEvent e) {
        // Projectile hits only count while a round is running.
        if (!inGame(e.getEntity().getWorld()) || state != State.RUNNING) return;
        projectile(e);
    }

    // ---------------- items ----------------

    /** Only playing contestants may pick items up, and only what {@link #canPickUp} allows. */
    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        if (e.getEntity() instanceof Player p && has(p) && inGame(p.getWorld())
                && (!playing(p) || !canPickUp(p, e.getItem()))) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        if (!has(e.getPlayer()) || !inGame(e.getPlayer().getWorld())) return;
        if (!playing(e.getPlayer()) || !canDrop(e.getPlayer())) e.setCancelled(true);
    }
}
