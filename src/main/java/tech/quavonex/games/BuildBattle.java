/*
 * Runs a creative building game on an empty world: prepare lays out one bordered grass plot per
 * player along the X axis, and tick confines builders to their plots until build-seconds of game
 * time pass. startVoting then hands out six rating items and tick walks a shuffled showOrder,
 * moving everyone to view each build for vote-seconds while interact records ratings into votes.
 * After the last build, done makes over() true and winners ranks by summed scores. The event
 * handlers block mob spawns (armor stands excepted), explosions, and fluids flowing or being
 * poured outside plots.
 */
package tech.quavonex.games;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/** Build the theme, then everyone tours everyone else's build and rates it. */
final class BuildBattle extends Game {

    /**
     * A rating's score is its index plus one: red terracotta is 1, purple is 6; VOTE_NAMES is
     * parallel by index.
     */
    private static final Material[] VOTES = { Material.RED_TERRACOTTA, Material.ORANGE_TERRACOTTA,
            Material.YELLOW_TERRACOTTA, Material.LIME_TERRACOTTA, Material.GREEN_TERRACOTTA,
            Material.PURPLE_TERRACOTTA };
    private static final String[] VOTE_NAMES = { "<red>Super Poop</red>", "<gold>Poop</gold>",
            "<yellow>OK</yellow>", "<green>Good</green>", "<dark_green>Epic</dark_green>",
            "<light_purple>Legendary</light_purple>" };
    /**
     * Distance between plot centers on X; with the default plot-size 21 a plot plus border is 23
     * wide, leaving a 17-block gap.
     */
    private static final int SPACING = 40;

    /** Where each player's plot sits. */
    private final Map<UUID, Location> plots = new LinkedHashMap<>();
    /** Votes received by a player, by voter. */
    private final Map<UUID, Map<UUID, Integer>> votes = new HashMap<>();
    /** The order the builds are shown in. */
    private final List<UUID> showOrder = new ArrayList<>();

    /**
     * Chosen once per game in prepare from the themes list.
     */
    private String theme = "";
    /**
     * voting is set when building ends; done is set after the last build has been shown.
     */
    private boolean voting, done;
    /**
     * showing indexes showOrder (-1 before the first build); showLeft is time left on the current
     * build; buildLength is the build phase length.
     */
    private int showing, showLeft, buildLength;

    BuildBattle(final QuavonexGames plugin, final String instance) {
        super(plugin, "buildbattle", instance);
    }

    /**
     * Integer division: size 21 gives 10, so a plot spans center -10..+10; an even size like 20
     * also gives 10 and a 21-wide plot.
     */
    private int half() {
        return cfg().getInt("plot-size", 21) / 2;
    }

    @Override
    World makeWorld() {
        final World w = Worlds.empty(this.plugin, w(this.id));
        Worlds.rules(w, false, false);
        w.setTime(6000L);
        // fixed time and weather
        w.setGameRule(GameRules.ADVANCE_TIME, false);
        w.setGameRule(GameRules.ADVANCE_WEATHER, false);
        // no explosions or mob griefing to wreck the plots
        w.setGameRule(GameRules.TNT_EXPLODES, false);
        w.setGameRule(GameRules.MOB_GRIEFING, false);
        return w;
    }

    @Override
    void prepare(final List<Player> in) {
        // Clears state from any previous game before plots are laid out.
        plots.clear();
        votes.clear();
        showOrder.clear();
        this.voting = false;
        this.done = false;

        final List<String> themes = cfg().getStringList("themes");
        // An empty themes list falls back to "Anything".
        this.theme = themes.isEmpty() ? "Anything" : themes.get(this.random.nextInt(themes.size()));

        final int h = half();
        for (int i = 0; i < in.size(); i++) {
            final Player p = in.get(i);
            // Player i's plot centers at x = i*40 + 0.5, z = 0.5; e.g. the third player gets x =
            // 80.5, with the floor at y 63.
            final Location c = new Location(this.world, i * SPACING + 0.5, 64, 0.5);
            // a grass platform with a dark-stone border
            for (int x = -h - 1; x <= h + 1; x++) for (int z = -h - 1; z <= h + 1; z++) {
                final boolean edge = Math.abs(x) == h + 1 || Math.abs(z) == h + 1;
                this.world.getBlockAt(c.getBlockX() + x, 63, c.getBlockZ() + z)
                        .setType(edge ? Material.POLISHED_BLACKSTONE_BRICKS : Material.GRASS_BLOCK, false);
            }
            this.plots.put(p.getUniqueId(), c);
            place(p, c.clone().add(0, 1, 0));
            reset(p, GameMode.CREATIVE);
        }
        // The build timer compares this against the base game clock this.time.
        this.buildLength = cfg().getInt("build-seconds", 300);
        titleAll("<gold><bold>Theme: " + this.theme + "</bold></gold>",
                "<gray>you have " + clock(this.buildLength) + " to build it</gray>", Sound.BLOCK_NOTE_BLOCK_BELL);
    }

    @Override
    boolean freezeOnCountdown() {
        return false;
    }

    @Override
    int countdownSeconds() {
        return cfg().getInt("countdown", 5);
    }

    @Override
    Location watchSpot() {
        return this.world == null ? null : new Location(this.world, 0.5, 80, -20.5);
    }

    /** Inside the owner's plot, widened by pad blocks on every side. */
    private boolean inPlot(final UUID owner, final Location l, final int pad) {
        // Unknown owners and locations in another world are never inside.
        final Location c = this.plots.get(owner);
        if (c == null || l.getWorld() != c.getWorld()) return false;
        final int h = half() + pad;
        // With pad 0 and the default build-height 30, a plot covers y 63 to 94 and X/Z within half
        // of the center; pad widens every side.
        return Math.abs(l.getBlockX() - c.getBlockX()) <= h
                && Math.abs(l.getBlockZ() - c.getBlockZ()) <= h
                && l.getBlockY() >= 63 - pad && l.getBlockY() <= 64 + cfg().getInt("build-height", 30) + pad;
    }

    @Override
    boolean build(final Player p, final Block b, final boolean place) {
        if (this.voting) return false; // no building while rating
        // Only the player's own plot counts, with no padding, which includes the grass floor layer
        // at y 63.
        return inPlot(p.getUniqueId(), b.getLocation(), 0) && (b.getY() > 63 || !place || b.getY() == 63);
    }

    @Override
    boolean drops() {
        return false;
    }

    @Override
    boolean canDrop(final Player p) {
        return false;
    }

    @Override
    boolean canPickUp(final Player p, final Item item) {
        return false;
    }

    @Override
    void begin() {
        tellAll("<gold>Build:</gold> <white>" + this.theme + "</white> <gray>- stay on your plot.</gray>");
    }

    @Override
    void tick() {
        if (!this.voting) {
            // keep everyone on their own plot
            for (final Player p : alivePlayers()) {
                // The 3-block pad lets players step slightly past the border before being sent
                // back to their plot.
                if (!inPlot(p.getUniqueId(), p.getLocation(), 3))
                    place(p, this.plots.get(p.getUniqueId()).clone().add(0, 1, 0));
                p.sendActionBar(MM.deserialize("<gold>Theme:</gold> <white>" + this.theme + "</white> <gray>\u00b7 "
                        + clock(this.buildLength - this.time) + "</gray>"));
            }
            // Remaining time is buildLength minus elapsed game time; warnings fire at exactly 60
            // and 10.
            if (this.buildLength - this.time == 60 || this.buildLength - this.time == 10)
                titleAll("", "<gold>" + (this.buildLength - this.time) + " seconds left!</gold>", Sound.BLOCK_NOTE_BLOCK_HAT);
            // The first tick at or past buildLength switches to rating.
            if (this.time >= this.buildLength) startVoting();
            return;
        }

        // Starting from showing -1 and showLeft 0, the first voting tick drops showLeft to -1,
        // advances showing to 0 and shows the first build.
        if (--this.showLeft > 0) return;
        this.showing++;
        // Past the last build, done makes over() true.
        if (this.showing >= this.showOrder.size()) {
            this.done = true;
            return;
        }
        show(this.showOrder.get(this.showing));
    }

    private void startVoting() {
        this.voting = true;
        // Only plots of players still alive are shown, in a random order drawn from the game's
        // random.
        this.showOrder.addAll(this.plots.keySet());
        this.showOrder.removeIf(u -> !this.alive.contains(u));
        Collections.shuffle(this.showOrder, this.random);
        this.showing = -1;
        this.showLeft = 0;
        for (final Player p : alivePlayers()) {
            reset(p, GameMode.ADVENTURE); // no more building
            p.setAllowFlight(true);
            // Slots 0 to 5 hold the ratings in score order.
            for (int i = 0; i < VOTES.length; i++) {
                final ItemStack it = new ItemStack(VOTES[i]);
                final int n = i;
                it.editMeta(m -> m.displayName(MM.deserialize("<!italic>" + VOTE_NAMES[n] + " <gray>(right-click)</gray>")));
                p.getInventory().setItem(i, it); // slots 0..5
            }
        }
        titleAll("<gold><bold>Time's up!</bold></gold>", "<gray>now rate each build</gray>", Sound.UI_TOAST_IN);
    }

    private void show(final UUID owner) {
        final Location c = this.plots.get(owner);
        // everyone floats outside the plot looking at the same build
        final Location view = c.clone().add(0, 10, -half() - 6);
        view.setDirection(c.clone().add(0, 4, 0).toVector().subtract(view.toVector()));
        this.showLeft = cfg().getInt("vote-seconds", 15);
        for (final Player p : alivePlayers()) {
            place(p, view);
            p.setFlying(true); // hover at the viewpoint
            title(p, "<white>" + name(owner) + "'s build</white>",
                    p.getUniqueId().equals(owner) ? "<gray>that's yours!</gray>"
                            : "<gray>rate it with your hotbar</gray>", Sound.BLOCK_NOTE_BLOCK_CHIME);
        }
    }

    @Override
    void interact(final PlayerInteractEvent e) {
        // Clicks before the first build or after the last are ignored.
        if (!this.voting || this.showing < 0 || this.showing >= this.showOrder.size()) return;
        if (e.getAction() != Action.RIGHT_CLICK_AIR
                && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (e.getItem() == null) return;
        // Any item that is not a rating block yields -1 and is ignored, leaving the event
        // uncancelled.
        final int v = Arrays.asList(VOTES).indexOf(e.getItem().getType());
        if (v < 0) return;
        e.setCancelled(true);
        final Player p = e.getPlayer();
        final UUID owner = this.showOrder.get(this.showing);
        if (p.getUniqueId().equals(owner)) {
            p.sendActionBar(MM.deserialize("<gray>You can't rate your own build.</gray>"));
            return;
        }
        // Keyed by owner then voter, so clicking again replaces that voter's earlier rating.
        this.votes.computeIfAbsent(owner, k -> new HashMap<>()).put(p.getUniqueId(), v + 1);
        p.sendActionBar(MM.deserialize("<gray>You rated it</gray> " + VOTE_NAMES[v]));
        p.playSound(p, Sound.UI_BUTTON_CLICK, 1f, 1f);
    }

    private int total(final UUID owner) {
        int t = 0;
        // Owners with no votes total 0.
        for (final int v : this.votes.getOrDefault(owner, Map.of()).values()) t += v;
        return t;
    }

    @Override
    boolean over() {
        return this.done || this.alive.isEmpty();
    }

    @Override
    Collection<UUID> winners() {
        final List<UUID> ranked = new ArrayList<>(this.plots.keySet());
        ranked.removeIf(u -> !this.alive.contains(u));
        // Sorted highest total first; only living players' plots are ranked.
        ranked.sort((a, b) -> Integer.compare(total(b), total(a)));
        for (int i = 0; i < Math.min(3, ranked.size()); i++)
            tellAll("<yellow>" + (i + 1) + ".</yellow> <white>" + name(ranked.get(i)) + "</white> <gray>- "
                    + total(ranked.get(i)) + " points</gray>");
        // If the top score is 0, nobody won.
        if (ranked.isEmpty() || total(ranked.getFirst()) == 0) return List.of();
        final int best = total(ranked.getFirst());
        final List<UUID> out = new ArrayList<>();
        // Everyone tied with the top score wins.
        for (final UUID u : ranked) if (total(u) == best) out.add(u);
        return out;
    }

    @Override
    void cleanupRound() {
        this.plots.clear();
        this.votes.clear();
        this.showOrder.clear();
        this.voting = false;
        this.done = false;
    }

    @Override
    List<String> sidebar() {
        final List<String> out = new ArrayList<>();
        out.add("<gray>Theme</gray> <white>" + this.theme + "</white>");
        // Rating shows a 1-based position, e.g. "2/5" while showing is 1.
        out.add(this.voting ? "<gray>Rating</gray> <white>" + (this.showing + 1) + "/" + this.showOrder.size() + "</white>"
                : "<gray>Time left</gray> <white>" + clock(this.buildLength - this.time) + "</white>");
        out.add(" ");
        for (final UUID u : this.plots.keySet())
            out.add((this.alive.contains(u) ? "<white>" : "<dark_gray>") + name(u));
        return out;
    }

    @Override
    String barText() {
        if (this.state != State.RUNNING) return null;
        if (!this.voting) return "<gold>Build Battle</gold> <gray>\u00b7 " + this.theme + " \u00b7</gray> <white>"
                + clock(this.buildLength - this.time) + "</white>";
        return this.showing >= 0 && this.showing < this.showOrder.size()
                ? "<gold>Rate</gold> <white>" + name(this.showOrder.get(this.showing))
                        + "</white><gray>'s build \u00b7 " + Math.max(0, this.showLeft) + "s</gray>"
                : "<gold>Rating...</gold>";
    }

    @Override
    float barProgress() {
        // Voting shows the share of vote-seconds left on this build; building shows the share of
        // build time left; Math.max(1, ...) avoids division by zero.
        return this.voting
                ? (float) Math.max(0, this.showLeft) / Math.max(1, cfg().getInt("vote-seconds", 15))
                : (float) (this.buildLength - this.time) / Math.max(1, this.buildLength);
    }

    // keep mobs, explosions and fluids from spoiling the plots
    @EventHandler(ignoreCancelled = true)
    public void onSpawn(final CreatureSpawnEvent e) {
        // Armor stands are the one entity allowed to spawn.
        if (!inGame(e.getLocation().getWorld())) return;
        if (!(e.getEntity() instanceof ArmorStand)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPrime(final ExplosionPrimeEvent e) {
        if (inGame(e.getEntity().getWorld())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplode(final EntityExplodeEvent e) {
        // Clearing the block list as well as cancelling means no blocks are destroyed.
        if (inGame(e.getEntity().getWorld())) { e.blockList().clear(); e.setCancelled(true); }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFlow(final BlockFromToEvent e) {
        if (!inGame(e.getBlock().getWorld())) return;
        // Flow is allowed only into a block inside some player's plot.
        for (final UUID u : this.plots.keySet()) if (inPlot(u, e.getToBlock().getLocation(), 0)) return;
        e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucket(final PlayerBucketEmptyEvent e) {
        final Player p = e.getPlayer();
        // Pouring is blocked during voting and anywhere outside the player's own plot.
        if (has(p) && inGame(p.getWorld()) && (this.voting || !inPlot(p.getUniqueId(), e.getBlock().getLocation(), 0))) e.setCancelled(true);
    }

}
