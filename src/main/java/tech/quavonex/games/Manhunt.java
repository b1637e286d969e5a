package tech.quavonex.games;

import io.papermc.paper.event.entity.EntityPortalReadyEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Manhunt: one runner (with their party) against everyone else. Hunters are
 * blinded and held in place for a head start, then hunt with a tracking
 * compass. Each round gets its own overworld, nether and end.
 * <p>
 * {@link Variant#CLASSIC} - runners kill the Ender Dragon, hunters win when
 * every runner is dead. {@link Variant#INFECTION} - landing the blow that would
 * kill the runner makes you the runner; whoever is the runner when the dragon
 * dies, or when time runs out, wins. {@link Variant#ASSASSIN} - hunters are
 * frozen while the runner looks at them; a hit the runner doesn't see kills.
 */
final class Manhunt extends Game {

    enum Variant { CLASSIC, INFECTION, ASSASSIN }

    private final Variant variant;
    private final NamespacedKey trackerKey;
    /**
     * Insertion order is kept, so the sidebar and bar list runners in the order they were added. A
     * tracker also keeps the first runner added when two are equally close.
     */
    private final Set<UUID> runners = new LinkedHashSet<>();
    /**
     * Hunters the runner is looking at right now. look() replaces the whole set, so the set never
     * holds hunters who have left the view.
     */
    private final Set<UUID> frozenNow = new HashSet<>();
    private World nether;
    private World end;
    private Location spawn;
    /**
     * Whole seconds, compared against time. headStart doubles as the first moment an Infection
     * catch can count. length is 0 when there is no time limit.
     */
    private int headStart;
    private int graceUntil;
    private int length;
    /** null while undecided; true once the runners have won. */
    private Boolean runnersWon;

    Manhunt(QuavonexGames plugin, String id, String instance, Variant variant) {
        super(plugin, id, instance);
        this.variant = variant;
        this.trackerKey = new NamespacedKey(plugin, "tracker");
    }

    @Override List<String> worldNames() { return List.of(w(id), w(id, "_nether"), w(id, "_the_end")); }

    @Override World makeWorld() {
        // One seed for all three dimensions, so the nether and end belong to the same generated
        // world as the overworld.
        long seed = random.nextLong();
        var w = Worlds.fresh(plugin, w(id), World.Environment.NORMAL, seed);
        nether = Worlds.fresh(plugin, w(id, "_nether"), World.Environment.NETHER, seed);
        end = Worlds.fresh(plugin, w(id, "_the_end"), World.Environment.THE_END, seed);
        for (var x : List.of(w, nether, end)) Worlds.rules(x, false, true);
        spawn = Worlds.near(w, 0, 0, random);
        w.setSpawnLocation(spawn);
        w.setTime(1000);
        return w;
    }

    @Override void prepare(List<Player> in) {
        runners.clear(); frozenNow.clear(); runnersWon = null;
        for (Player p : in) {
            // nextInt(9) - 4 gives an offset from -4 to 4 blocks on each axis, so players don't
            // all stand on one block.
            place(p, Worlds.near(world, spawn.getX() + random.nextInt(9) - 4, spawn.getZ() + random.nextInt(9) - 4, random));
            reset(p, GameMode.SURVIVAL);
        }
        // The chosen runner's party runs with them, unless that would leave no hunters.
        Player first = in.get(random.nextInt(in.size()));
        List<Player> team = partyHere(first);
        // If the party includes every player, no one would be left to hunt. In that case only the
        // chosen player runs.
        if (team.size() >= in.size()) team = List.of(first);
        for (Player p : team) runners.add(p.getUniqueId());
        String names = String.join(", ", team.stream().map(Player::getName).toList());
        for (Player p : in) {
            if (runners.contains(p.getUniqueId())) title(p, "<red><bold>YOU ARE THE RUNNER</bold></red>", "<gray>" + goal() + "</gray>", Sound.ENTITY_ENDER_DRAGON_GROWL);
            else title(p, "<aqua><bold>HUNTER</bold></aqua>", "<gray>hunt down</gray> <red>" + names + "</red>", Sound.ENTITY_WOLF_GROWL);
        }
        tellAll("<gray>Runner" + (team.size() == 1 ? "" : "s") + ":</gray> <red><bold>" + names + "</bold></red><gray>. " + rules() + "</gray>");
        this.headStart = cfg().getInt("head-start-seconds", 30);
        // Infection catches start counting only once the head start is over. swap() moves this
        // forward after each catch.
        this.graceUntil = headStart;
        // Minutes become seconds, for example 40 -> 2400. The other variants get 0, which means no
        // time limit.
        this.length = variant == Variant.INFECTION ? cfg().getInt("infection-minutes", 40) * 60 : 0;
    }

    private String goal() {
        return variant == Variant.INFECTION
            ? "kill the dragon, or still be the runner when time runs out"
            : "kill the Ender Dragon before they kill you";
    }

    private String rules() {
        return switch (variant) {
            case CLASSIC -> "Runners win by killing the Ender Dragon; hunters win once every runner is dead. Hunters get a tracking compass.";
            case INFECTION -> "Land the blow that would kill the runner and you become the runner. Whoever is the runner when the dragon dies - or when time runs out - wins.";
            case ASSASSIN -> "Hunters freeze while the runner looks at them; a hit the runner doesn't see kills.";
        };
    }

    @Override void begin() {
        // Hunters are blinded for the head start; onHold also keeps them in place.
        for (Player p : alivePlayers()) {
            if (hunter(p)) {
                // Seconds become ticks, for example 30 s -> 600 ticks. Particles and icon are
                // hidden.
                p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, headStart * 20, 0, false, false, false));
                title(p, "<aqua>Wait...</aqua>", "<gray>the runner has a " + headStart + " second head start</gray>", null);
            }
        }
    }

    private boolean runner(Player p) { return runners.contains(p.getUniqueId()); }
    private boolean hunter(Player p) {
        // Unlike hunters(), this also excludes spectators. Without that, spectators would be held
        // in place, frozen or counted as look targets.
        return !runner(p) && alive.contains(p.getUniqueId()) && p.getGameMode() != GameMode.SPECTATOR;
    }
    private boolean headStartOn() { return time < headStart; }
    private List<Player> hunters() {
        List<Player> out = new ArrayList<>();
        for (Player p : alivePlayers()) if (!runner(p)) out.add(p);
        return out;
    }

    @Override void tick() {
        if (time == headStart) {
            for (Player p : hunters()) {
                p.removePotionEffect(PotionEffectType.BLINDNESS);
                title(p, "<red><bold>HUNT</bold></red>", "<gray>your compass points at the runner</gray>", Sound.EVENT_RAID_HORN);
            }
        }
        // A time-up with no runners left is not a runner win. over() already ends the round on an
        // empty runner set.
        if (length > 0 && time >= length && !runners.isEmpty()) {
            runnersWon = true; tellAll("<gold>Time is up!</gold>"); return;
        }
        for (Player p : alivePlayers()) {
            if (runner(p)) {
                // The runner carries no tracker.
                removeTracker(p);
                p.sendActionBar(MM.deserialize("<red>Runner</red> <gray>· " + goal()
                    + (length > 0 ? " · " + clock(length - time) : "") + "</gray>"));
                continue;
            }
            if (headStartOn()) {
                p.sendActionBar(MM.deserialize("<gray>The runner's head start ends in</gray> <yellow>" + (headStart - time) + "s</yellow>"));
            } else {
                track(p);
            }
        }
    }

    @Override void fastTick(long ticks) {
        // Assassin: recheck who the runner is looking at every 2 ticks.
        if (variant == Variant.ASSASSIN && ticks % 2 == 0) look();
    }

    private static Player attacker(EntityDamageByEntityEvent e) {
        if (e.getDamager() instanceof Player p) return p;
        if (e.getDamager() instanceof Projectile pr && pr.getShooter() instanceof Player p) return p;
        return null;
    }

    @Override void damage(EntityDamageEvent e, Player victim) {
        if (!(e instanceof EntityDamageByEntityEvent d)) return;
        Player by = attacker(d);
        if (by == null || !playing(by)) return;
        // A frozen hunter's hits do nothing, including arrows they shot earlier.
        if (frozenNow.contains(by.getUniqueId())) { e.setCancelled(true); return; }
        // No PvP during the head start, and no team damage unless allowed.
        if (headStartOn() || (runner(by) == runner(victim) && cfg().getBoolean("no-team-damage", true))) {
            e.setCancelled(true); return;
        }
        if (!runner(victim)) return; // hits on hunters are ordinary damage
        if (variant == Variant.INFECTION) {
            // A freshly made runner can't be caught again until the swap grace has passed.
            if (time < graceUntil) { e.setCancelled(true); return; }
            // A hit that wouldn't kill is an ordinary hit.
            if (victim.getHealth() - e.getFinalDamage() > 0) return;
            // Cancelled so the caught player never dies. They become a hunter instead.
            e.setCancelled(true);
            swap(victim, by);
        } else if (variant == Variant.ASSASSIN && cfg().getBoolean("assassin-one-hit", true)) {
            // One hit kills.
            e.setDamage(1000);
        }
    }

    /** Infection: the catcher becomes the runner; the caught player becomes a hunter. */
    private void swap(Player runner, Player killer) {
        runners.remove(runner.getUniqueId());
        runners.add(killer.getUniqueId());
        // Full health, fire put out, and 5s of slowness.
        var max = runner.getAttribute(Attribute.MAX_HEALTH);
        // Falls back to 20 if the player has no max-health attribute.
        runner.setHealth(max == null ? 20 : max.getValue());
        runner.setFireTicks(0);
        // 100 ticks is 5 s. Amplifier 2 is the third level.
        runner.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 2, false, false, true));
        // The new runner loses the tracker.
        removeTracker(killer);
        // 200 ticks is 10 s of the second speed level.
        killer.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 1, false, false, true));
        graceUntil = time + cfg().getInt("swap-grace-seconds", 10);
        titleAll("<red><bold>" + killer.getName() + "</bold></red> <gray>is the runner!</gray>",
            "<gray>they caught</gray> <white>" + runner.getName() + "</white>", Sound.ENTITY_ZOMBIE_INFECT);
        plugin.getLogger().info(key() + ": " + killer.getName() + " caught " + runner.getName());
    }

    @Override void died(Player p, PlayerDeathEvent e) {
        // Trackers never drop.
        e.getDrops().removeIf(this::isTracker);
        if (!runner(p)) return;
        if (variant == Variant.INFECTION) return; // a runner who dies stays the runner
        // CLASSIC + ASSASSIN: a dead runner is out.
        runners.remove(p.getUniqueId());
        Player k = p.getKiller();
        // A self-inflicted kill is reported as a plain death.
        out(p, "<red>(runner)</red> " + (k != null && k != p
            ? "<gray>was killed by</gray> <white>" + k.getName() + "</white>" : "<gray>died</gray>"));
    }

    @Override Location respawn(Player p) {
        // The player's respawn point if it is in one of this game's worlds, else near spawn.
        var bed = p.getRespawnLocation();
        // A respawn point in some other world is ignored.
        if (bed != null && inGame(bed.getWorld())) return bed;
        return Worlds.near(world, spawn.getX(), spawn.getZ(), random);
    }

    /**
     * spawn is null until makeWorld has run.
     */
    @Override Location watchSpot() { return spawn == null ? null : spawn.clone().add(0, 20, 0); }

    @Override boolean hunger() { return true; }

    @Override boolean build(Player p, Block b, boolean place) {
        return !frozenNow.contains(p.getUniqueId());
    }

    @Override int countdownSeconds() { return cfg().getInt("countdown", 10); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDragon(EntityDeathEvent e) {
        if (!(e.getEntity() instanceof EnderDragon) || state != State.RUNNING || !inGame(e.getEntity().getWorld())) return;
        // With no runners left, a dragon kill decides nothing.
        if (runners.isEmpty()) return;
        runnersWon = true;
        tellAll("<light_purple><bold>The Ender Dragon is dead!</bold></light_purple>");
        // Deferred one tick, so the end check runs after this death event has finished.
        later(1, this::checkEnd);
    }

    @Override void left(Player p) {
        runners.remove(p.getUniqueId());
        frozenNow.remove(p.getUniqueId());
        removeTracker(p);
    }

    /**
     * runnersWon is only ever set to true. Any other ending comes from one side being empty.
     */
    @Override boolean over() { return runnersWon != null || runners.isEmpty() || hunters().isEmpty(); }

    @Override Collection<UUID> winners() {
        // Runners win if they killed the dragon or outlasted the time. Otherwise they win only if
        // they survive with no hunters left. Every other end is a hunter win.
        boolean run = Boolean.TRUE.equals(runnersWon)
            || (runnersWon == null && !runners.isEmpty() && hunters().isEmpty());
        List<UUID> out = new ArrayList<>();
        // Only players still alive are listed as winners.
        for (UUID u : alive) if (runners.contains(u) == run) out.add(u);
        return out;
    }

    @Override void cleanupRound() {
        // No tracker survives the round.
        for (Player p : online()) removeTracker(p);
        runners.clear(); frozenNow.clear();
        nether = null; end = null;
    }

    @EventHandler(ignoreCancelled = true)
    public void onHold(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (state != State.RUNNING || !has(p) || runner(p)) return;
        boolean held = (headStartOn() && hunter(p)) || frozenNow.contains(p.getUniqueId());
        if (!held) return;
        var from = e.getFrom();
        var to = e.getTo();
        // Turning and falling are allowed.
        if (from.getX() == to.getX() && from.getZ() == to.getZ() && to.getY() <= from.getY()) return;
        // Snap back to the old position, keeping the new view direction.
        var back = from.clone();
        back.setYaw(to.getYaw());
        back.setPitch(to.getPitch());
        e.setTo(back);
    }

    // --- trackers ------------------------------------------------------------

    private ItemStack tracker() {
        ItemStack c = new ItemStack(Material.COMPASS);
        c.editMeta(m -> {
            m.displayName(MM.deserialize("<!italic><red>Runner tracker</red>"));
            // The tag, not the name, marks a tracker. A renamed compass still counts.
            m.getPersistentDataContainer().set(trackerKey, PersistentDataType.BYTE, (byte) 1);
        });
        return c;
    }

    private boolean isTracker(ItemStack it) {
        // isTracker needs the COMPASS type and the tag together.
        return it != null && it.getType() == Material.COMPASS
            && it.hasItemMeta() && it.getItemMeta().getPersistentDataContainer().has(trackerKey);
    }

    private void removeTracker(Player p) {
        var c = p.getInventory().getContents();
        // Indexes from getContents line up with setItem, so armour and off-hand trackers are
        // removed too.
        for (int i = 0; i < c.length; i++) if (isTracker(c[i])) p.getInventory().setItem(i, null);
    }

    /**
     * Hotbar slot 8 is the last of the nine hotbar slots.
     */
    static final int SLOT = 8;

    /** Point the tracker in the fixed slot at the nearest runner in the same world.
     *  The tracker lives in that slot only; any tracker found elsewhere, including
     *  on the cursor, is removed. */
    private void track(Player hunter) {
        var inv = hunter.getInventory();
        for (int s = 0; s < inv.getSize(); s++) {
            // Stray trackers are removed every second, so each hunter carries exactly one.
            if (s != SLOT && isTracker(inv.getItem(s))) inv.setItem(s, null);
        }
        if (isTracker(hunter.getItemOnCursor())) hunter.setItemOnCursor(null);
        ItemStack held = inv.getItem(SLOT);
        if (!isTracker(held)) {
            // The tracker goes in first, so addItem can't put the displaced item back into SLOT.
            // Whatever doesn't fit is dropped at the hunter's feet.
            ItemStack there = held;                            // whatever was in the slot: don't eat it
            inv.setItem(SLOT, tracker());
            // held must point at the tracker now in the slot, not the item that was displaced.
            held = inv.getItem(SLOT);
            if (there != null && !there.getType().isAir())
                for (ItemStack left : inv.addItem(there).values())
                    hunter.getWorld().dropItemNaturally(hunter.getLocation(), left);
        }
        Player target = null;
        // Squared distances are compared to skip the root. The root is taken only for display, for
        // example 2500 -> 50 blocks.
        double best = Double.MAX_VALUE;
        for (UUID u : runners) {
            Player r = Bukkit.getPlayer(u);
            // Offline runners and runners in another dimension are skipped.
            if (r == null || !r.getWorld().equals(hunter.getWorld())) continue;
            double d = r.getLocation().distanceSquared(hunter.getLocation());
            if (d < best) { best = d; target = r; }
        }
        // Untracked lodestone target: no lodestone block is needed.
        // No runner to point at: leave it pointing where it last pointed.
        Location to = target == null ? null : target.getLocation();
        held.editMeta(CompassMeta.class, m -> { if (to != null) { m.setLodestone(to); m.setLodestoneTracked(false); } });
        // The distance is shown only while the tracker is in hand.
        if (isTracker(hunter.getInventory().getItemInMainHand()) || isTracker(hunter.getInventory().getItemInOffHand())) {
            hunter.sendActionBar(target == null
                ? MM.deserialize("<gray>The runner is in another dimension</gray>")
                : MM.deserialize("<red>" + target.getName() + "</red> <gray>-</gray> <white>" + (int) Math.sqrt(best) + " blocks</white>"));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDropTracker(PlayerDropItemEvent e) {
        if (has(e.getPlayer()) && isTracker(e.getItemDrop().getItemStack())) {
            e.setCancelled(true);
        }
    }

    /**
     * The slot is locked only while it really holds a tracker.
     */
    private boolean locked(Player p) { return has(p) && isTracker(p.getInventory().getItem(SLOT)); }

    /**
     * The tracker can't be moved: clicks on its slot, on the tracker itself or
     * with it on the cursor are cancelled, as are number-key swaps onto the
     * locked slot or from a slot holding a tracker, and off-hand swaps of it.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onTrackerClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p) || !has(p)) return;
        boolean slot = locked(p) && e.getClickedInventory() instanceof PlayerInventory && e.getSlot() == SLOT;
        boolean cursor = isTracker(e.getCurrentItem()) || isTracker(e.getCursor());
        // Number keys onto the locked slot, or from a slot holding a tracker.
        boolean hotbar = e.getHotbarButton() == SLOT && locked(p);
        // getHotbarButton is -1 unless a number key was used.
        boolean other = e.getHotbarButton() >= 0 && isTracker(p.getInventory().getItem(e.getHotbarButton()));
        boolean offhand = e.getClick() == ClickType.SWAP_OFFHAND && isTracker(p.getInventory().getItemInOffHand());
        if (slot || cursor || hotbar || other || offhand) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onTrackerDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player p) || !has(p)) return;
        if (isTracker(e.getOldCursor())) { e.setCancelled(true); return; }
        if (!locked(p)) return;
        for (int raw : e.getRawSlots())
            if (e.getView().getInventory(raw) instanceof PlayerInventory && e.getView().convertSlot(raw) == SLOT) {
                e.setCancelled(true); return;
            }
    }

    /** No hand swap involving the tracker. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onTrackerSwap(PlayerSwapHandItemsEvent e) {
        if (has(e.getPlayer()) && (isTracker(e.getMainHandItem()) || isTracker(e.getOffHandItem())))
            e.setCancelled(true);
    }

    // --- assassin ------------------------------------------------------------

    private void look() {
        Set<UUID> now = new HashSet<>();
        double range = cfg().getDouble("assassin-range", 64);
        // Half-angle of the view cone as a cosine, for example 25 degrees -> about 0.906.
        double cos = Math.cos(Math.toRadians(cfg().getDouble("assassin-cone-degrees", 25)));
        for (UUID u : runners) {
            Player r = Bukkit.getPlayer(u);
            if (r == null || r.getGameMode() == GameMode.SPECTATOR || r.isDead()) continue;
            var eye = r.getEyeLocation().getDirection();
            for (Player h : r.getWorld().getPlayers()) {
                if (h.equals(r) || !hunter(h)) continue;
                var to = h.getEyeLocation().toVector().subtract(r.getEyeLocation().toVector());
                double dist = to.length();
                // Players out of range are skipped. Near-zero distances are skipped to avoid
                // dividing by almost nothing.
                if (dist > range || dist < 0.01) continue;
                // multiply changes to in place, turning it into a unit vector. The dot product
                // with the view direction is then the cosine of the angle between them.
                if (eye.dot(to.multiply(1 / dist)) < cos) continue;
                if (!r.hasLineOfSight(h)) continue;
                now.add(h.getUniqueId());
            }
        }
        // Only newly frozen hunters are told; the frozen set is replaced each check.
        for (UUID u : now) if (!frozenNow.contains(u)) {
            Player h = Bukkit.getPlayer(u);
            if (h != null) h.sendActionBar(MM.deserialize("<aqua><bold>FROZEN</bold></aqua> <gray>- the runner is looking at you</gray>"));
        }
        frozenNow.clear();
        frozenNow.addAll(now);
    }

    // --- portals -------------------------------------------------------------

    @EventHandler public void onPortal(EntityPortalReadyEvent e) {
        World from = e.getEntity().getWorld();
        if (!inGame(from)) return;
        // Portals lead only between this game's own worlds.
        World to = switch (e.getPortalType()) {
            // A nether portal anywhere other than the overworld or this nether leads nowhere and
            // is cancelled.
            case NETHER -> from.equals(world) ? nether : from.equals(nether) ? world : null;
            // An end portal from the end goes home to the overworld. From the overworld or the
            // nether, it goes to the end.
            case ENDER -> from.equals(end) ? world : end;
            default -> null;
        };
        if (to == null) e.setCancelled(true); else e.setTargetWorld(to);
    }

    // --- scoreboard / bar ----------------------------------------------------

    @Override List<String> sidebar() {
        List<String> out = new ArrayList<>();
        String mode = switch (variant) {
            case CLASSIC -> "Classic";
            case INFECTION -> "Infection";
            case ASSASSIN -> "Assassin";
        };
        out.add("<gray>Mode</gray> <white>" + mode + "</white>");
        out.add(length > 0 ? "<gray>Time left</gray> <white>" + clock(length - time) + "</white>"
            : "<gray>Time</gray> <white>" + clock(time) + "</white>");
        if (state == State.RUNNING && headStartOn())
            out.add("<gray>Head start</gray> <yellow>" + (headStart - time) + "s</yellow>");
        out.add(" ");
        out.add("<gray>Runner" + (runners.size() == 1 ? "" : "s") + "</gray>");
        for (UUID u : runners) {
            Player r = Bukkit.getPlayer(u);
            String where = r == null ? "" : r.getWorld().equals(nether) ? " <dark_gray>nether</dark_gray>"
                : r.getWorld().equals(end) ? " <dark_gray>end</dark_gray>" : "";
            out.add(" <red>" + name(u) + "</red>" + where);
            // Runner names stop once the list has 9 lines, which keeps the sidebar short.
            if (out.size() >= 9) break;
        }
        out.add("<gray>Hunters</gray> <white>" + hunters().size() + "</white>");
        return out;
    }

    @Override String barText() {
        if (state != State.RUNNING) return null;
        String who = runners.isEmpty() ? "-" : String.join(", ", runners.stream().map(this::name).toList());
        return "<red>Manhunt</red> <gray>· runner</gray> <white>" + who + "</white> <gray>·</gray> <white>"
            + clock(length > 0 ? length - time : time) + "</white>";
    }

    /**
     * The bar shows the share of time left, for example 1800 of 2400 -> 0.75, never below 0.
     * Without a time limit it stays full.
     */
    @Override float barProgress() { return length > 0 ? Math.max(0, (float) (length - time) / length) : 1; }
}
