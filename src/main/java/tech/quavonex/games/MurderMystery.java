/*
 * Runs one round of a murder-mystery game on a copied world. makeWorld builds the world and a list
 * of places to stand, and prepare sends each player to a random one of them. begin shuffles the
 * players and deals out roles, and tick drops gold and trades ten ingots for a bow or an arrow.
 * Deaths come from damage (a murderer's sword hit) and projectile (an arrow), and both go through
 * kill before over and winners judge the roles map against the inherited alive set. The roles map
 * and gold set are per-round state, emptied by prepare and cleanupRound, while spots is rebuilt
 * per world.
 */
package tech.quavonex.games;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;

/**
 * Murder Mystery - a murderer stalks the innocents with a knife, the detective
 * shoots with a bow, gold spawns around the map and ten of it buys a bow.
 */
final class MurderMystery extends Game {

    /**
     * Key under which bow() marks each bow it makes, in the item's persistent data.
     */
    private final NamespacedKey bowKey;

    enum Role { INNOCENT, DETECTIVE, MURDERER }

    /**
     * Role of each player by UUID, filled by begin; role() reads a missing entry as INNOCENT, and
     * the end checks and sidebar compare roles.get directly, so a missing entry counts as not a
     * murderer there.
     */
    private final Map<UUID, Role> roles = new HashMap<>();
    /**
     * Places to stand, rebuilt by makeWorld; spot() picks from it by random index, so it must not
     * be empty, which both branches of makeWorld ensure.
     */
    private final List<Location> spots = new ArrayList<>();
    /**
     * Gold ingots lying in the world; its size caps spawning at max-gold, and entries leave it
     * when picked up, invalid or cleaned up.
     */
    private final Set<Item> gold = new HashSet<>();
    private Location center;
    /**
     * Round length in seconds, read once in prepare; time counts against it for the end and every
     * clock.
     */
    private int length;

    MurderMystery(QuavonexGames plugin, String instance) {
        super(plugin, "murdermystery", instance);
        bowKey = new NamespacedKey(plugin, "mm_bow");
    }

    // ---- map -------------------------------------------------------------

    @Override
    World makeWorld() throws Exception {
        // A null map means no map of this game's own, which sends the code to the borrowed map
        // below.
        map = chooseMap();
        spots.clear();
        if (map != null) {
            World w = Worlds.copy(plugin, w(id), map.folder());
            Worlds.rules(w, false, false);
            center = map.center(w, new Location(w, 0.5, 64, 0.5));
            // r is the half-width of the square searched around the center and dy the band
            // searched above and below its height.
            int r = map.radius(40), dy = map.number("height", 12);
            List<Location> fixed = map.spawns(w);
            if (!fixed.isEmpty()) {
                // Fixed spawns are filtered to those that can be stood on, but the filtered list
                // is used only if six or more remain; with 10 spawns of which 4 are clear, all 10
                // are kept so players still spread out.
                List<Location> clear = fixed.stream()
                        .filter(l -> Worlds.standable(l.getBlock())).toList();
                spots.addAll(clear.size() >= 6 ? clear : fixed);
            } else findSpots(w, center.getBlockX() - r, center.getBlockZ() - r,
                    center.getBlockX() + r, center.getBlockZ() + r,
                    center.getBlockY() - dy, center.getBlockY() + dy);
            return w;
        }
        // With no map of its own, a random map section is taken from another plugin's maps.yml
        // beside this plugin's folder, and its world, game spawn and bounds give the copy, the
        // center and the search box.
        YamlConfiguration hideAndSeek = YamlConfiguration.loadConfiguration(new File(
                plugin.getDataFolder().getParentFile(), "KenshinsHideAndSeek/maps.yml"));
        var maps = hideAndSeek.getConfigurationSection("maps");
        if (maps == null || maps.getKeys(false).isEmpty())
            throw new IllegalStateException("no Murder Mystery map: download one into plugins/QuavonexGames/maps/murdermystery/");
        List<String> names = new ArrayList<>(maps.getKeys(false));
        String pick = names.get(random.nextInt(names.size()));
        var mapSection = maps.getConfigurationSection(pick);
        // The section may name its world; otherwise the world folder hns_maps is copied.
        String source = mapSection.getString("world", "hns_maps");
        World w = Worlds.copy(plugin, w(id), Worlds.folderOf(source));
        Worlds.rules(w, false, false);
        double groundY = mapSection.getDouble("spawns.game.y", 64);
        center = new Location(w, mapSection.getDouble("spawns.game.x"), groundY, mapSection.getDouble("spawns.game.z"));
        // The search band runs from 6 below to 14 above the game spawn height, so a spawn at Y 64
        // searches Y 58 to 78.
        findSpots(w, (int) mapSection.getDouble("bounds.min.x"), (int) mapSection.getDouble("bounds.min.z"),
                (int) mapSection.getDouble("bounds.max.x"), (int) mapSection.getDouble("bounds.max.z"),
                (int) groundY - 6, (int) groundY + 14);
        plugin.getLogger().info("Murder Mystery on the Hide and Seek map '" + pick + "' (" + spots.size() + " spots)");
        return w;
    }

    /** Scatters up to 60 places to stand over the area; falls back to the
        center if none is found. */
    private void findSpots(World w, int x1, int z1, int x2, int z2, int minY, int maxY) {
        // At most 400 tries, stopping early at 60 spots; a try where Worlds.inside returns null
        // only uses up a try.
        for (int i = 0; i < 400 && spots.size() < 60; i++) {
            // Math.max(1, ...) keeps nextInt's bound positive, so a zero-width or reversed box
            // just uses x1; otherwise x runs from x1 to x2 - 1, e.g. -40 to 39 for a radius of 40.
            int x = x1 + random.nextInt(Math.max(1, x2 - x1));
            int z = z1 + random.nextInt(Math.max(1, z2 - z1));
            Location at = Worlds.inside(w, x, z, minY, maxY);
            if (at != null) spots.add(at);
        }
        // The center is the last resort, so spot() always has something to pick.
        if (spots.isEmpty()) spots.add(center.clone());
    }

    @Override
    String describe() {
        // Counts the stored spots that can be stood on right now, next to the total, and names the
        // block under the center.
        long ok = spots.stream().filter(l -> Worlds.standable(l.getBlock())).count();
        return spots.size() + " places to stand (" + ok + " clear), middle "
                + center.getBlockX() + " " + center.getBlockY() + " " + center.getBlockZ()
                + " on " + center.getBlock().getRelative(0, -1, 0).getType().name().toLowerCase(Locale.ROOT);
    }

    private Location spot() {
        // Returns a copy so callers such as tick can add offsets without moving the stored spot.
        return spots.get(random.nextInt(spots.size())).clone();
    }

    @Override boolean freezeOnCountdown() { return false; }
    @Override int countdownSeconds() { return cfg().getInt("countdown", 10); }
    /**
     * Spectators watch from three blocks above the center, or get null before any world has been
     * made.
     */
    @Override Location watchSpot() { return center == null ? null : center.clone().add(0, 3, 0); }

    @Override
    void prepare(List<Player> in) {
        // Roles are cleared here, so until begin runs, over treats the round as having no roles
        // yet.
        roles.clear();
        gold.clear();
        for (Player p : in) {
            place(p, spot());
            reset(p, GameMode.ADVENTURE);
        }
        length = cfg().getInt("seconds", 300);
    }

    @Override
    void boardMade(Scoreboard b) {
        // Name tags are never shown and players never push each other, so nothing above a head
        // gives away who is who.
        Team t = b.registerNewTeam("mm");
        t.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
        t.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.NEVER);
    }

    @Override
    void begin() {
        List<Player> in = alivePlayers();
        // Roles are dealt by position in this shuffled list, so the shuffle alone makes them
        // random.
        Collections.shuffle(in, random);
        // one murderer per players-per-murderer (default 8), a detective from three players up
        int murderers = Math.max(1, in.size() / Math.max(2, cfg().getInt("players-per-murderer", 8)));
        // Without a scoreboard no one joins the team, and roles are still dealt.
        Team t = board() == null ? null : board().getTeam("mm");
        for (int i = 0; i < in.size(); i++) {
            Player p = in.get(i);
            Role r = i < murderers ? Role.MURDERER
                    : (i == murderers && in.size() >= 3) ? Role.DETECTIVE : Role.INNOCENT;
            roles.put(p.getUniqueId(), r);
            if (t != null) t.addEntry(p.getName());
            switch (r) {
                case MURDERER -> {
                    title(p, "<red><bold>MURDERER</bold></red>",
                            "<gray>kill everyone - your knife comes in "
                                    + cfg().getInt("knife-seconds", 10) + "s</gray>",
                            Sound.ENTITY_WITHER_SPAWN);
                    // The delay is in server ticks, 20 per second; the task checks playing(p)
                    // because the murderer may be out by then, and the knife overwrites hotbar
                    // slot 1.
                    later(cfg().getInt("knife-seconds", 10) * 20L, () -> {
                        if (playing(p)) {
                            p.getInventory().setItem(1, knife());
                            tell(p, "<red>Your knife is ready.</red>");
                        }
                    });
                }
                case DETECTIVE -> {
                    title(p, "<aqua><bold>DETECTIVE</bold></aqua>",
                            "<gray>find the murderer and shoot them</gray>",
                            Sound.BLOCK_BEACON_ACTIVATE);
                    giveBow(p);
                }
                default -> title(p, "<green><bold>INNOCENT</bold></green>",
                        "<gray>stay alive - 10 gold buys a bow</gray>", Sound.ENTITY_VILLAGER_YES);
            }
        }
    }

    private ItemStack knife() {
        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        sword.editMeta(m -> {
            m.displayName(MM.deserialize("<!italic><red>Knife</red>"));
            m.setUnbreakable(true);
        });
        return sword;
    }

    private ItemStack bow() {
        ItemStack bowItem = new ItemStack(Material.BOW);
        bowItem.editMeta(m -> {
            m.displayName(MM.deserialize("<!italic><aqua>Detective's bow</aqua>"));
            m.setUnbreakable(true);
            // tags the item as this game's bow
            m.getPersistentDataContainer().set(bowKey,
                    PersistentDataType.BYTE, (byte) 1);
        });
        return bowItem;
    }

    /**
     * Counts any bow in the inventory, tagged or not.
     */
    private boolean hasBow(Player p) {
        return p.getInventory().contains(Material.BOW);
    }

    /**
     * Puts the bow in hotbar slot 1 and one arrow in slot 9, the first storage slot, overwriting
     * whatever was there.
     */
    private void giveBow(Player p) {
        if (!hasBow(p)) p.getInventory().setItem(1, bow());
        if (!p.getInventory().contains(Material.ARROW))
            p.getInventory().setItem(9, new ItemStack(Material.ARROW));
    }

    private Role role(Player p) {
        return roles.getOrDefault(p.getUniqueId(), Role.INNOCENT);
    }

    // ---- loop ------------------------------------------------------------

    @Override
    void tick() {
        // Ingots that were picked up or despawned are no longer valid and so stop counting toward
        // the cap.
        gold.removeIf(i -> !i.isValid());
        // Gold drops when time is a multiple of gold-every-seconds (default 4), e.g. at 8 and 12,
        // while fewer than max-gold (default 20) lie around; the zeroed velocity keeps the ingot
        // from bouncing away.
        if (time % Math.max(1, cfg().getInt("gold-every-seconds", 4)) == 0
                && gold.size() < cfg().getInt("max-gold", 20)) {
            Location at = spot().add(0, 0.3, 0);
            gold.add(world.dropItem(at, new ItemStack(Material.GOLD_INGOT), it -> it.setVelocity(new Vector())));
        }
        for (Player p : alivePlayers()) {
            Role r = role(p);
            int goldCount = count(p, Material.GOLD_INGOT);
            // A non-murderer with 10 or more ingots pays exactly 10 per tick; 23 ingots give a
            // trade now, 13 left, another next tick, 3 left. Murderers never trade.
            if (r != Role.MURDERER && goldCount >= 10) {
                p.getInventory().removeItem(new ItemStack(Material.GOLD_INGOT, 10));
                if (!hasBow(p)) {
                    giveBow(p);
                    tell(p, "<aqua>10 gold - you got a bow!</aqua>");
                } else {
                    p.getInventory().addItem(new ItemStack(Material.ARROW)); // extra arrow
                }
            }
            String label = switch (r) {
                case MURDERER -> "<red>Murderer</red>";
                case DETECTIVE -> "<aqua>Detective</aqua>";
                default -> "<green>Innocent</green>";
            };
            // Gold is recounted after any trade and capped at 10 for display.
            p.sendActionBar(MM.deserialize(label + " <gray>\u00b7 gold "
                    + Math.min(10, count(p, Material.GOLD_INGOT)) + "/10 \u00b7 "
                    + clock(length - time) + "</gray>"));
        }
        // Fires only on the one tick where exactly 60 seconds remain.
        if (length - time == 60) titleAll("", "<gold>One minute left!</gold>", Sound.BLOCK_NOTE_BLOCK_HAT);
    }

    /**
     * Sums stack sizes over every inventory slot, skipping empty ones.
     */
    private static int count(Player p, Material m) {
        int n = 0;
        for (ItemStack it : p.getInventory().getContents())
            if (it != null && it.getType() == m) n += it.getAmount();
        return n;
    }

    /** Takes a player out with a hit effect; a non-murderer's bow is dropped,
        glowing, for an innocent to pick up. */
    private void kill(Player victim, String how) {
        // A player already out is ignored, so a second hit or a later arrow on the same victim
        // does nothing.
        if (!alive.contains(victim.getUniqueId())) return;
        victim.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR,
                victim.getLocation().add(0, 1, 0), 12, .3, .5, .3);
        victim.getWorld().playSound(victim.getLocation(), Sound.ENTITY_PLAYER_HURT, 1, 0.8f);
        // The drop is a newly made tagged bow, and the victim's inventory is cleared right after,
        // so only this copy of a bow is left behind.
        if (hasBow(victim) && role(victim) != Role.MURDERER) {
            Item bowDrop = world.dropItem(victim.getLocation(), bow());
            bowDrop.setGlowing(true);
            tellAll("<aqua>The bow was dropped - an innocent can pick it up.</aqua>");
        }
        victim.getInventory().clear();
        out(victim, how);
    }

    @Override
    void damage(EntityDamageEvent e, Player victim) {
        // The murderer's knife: every hit from the sword is a kill
        e.setCancelled(true); // no damage is ever dealt
        // A kill needs a playing murderer holding an iron sword in the main hand and a victim
        // other than the killer; every other kind of damage is simply cancelled.
        if (e instanceof EntityDamageByEntityEvent d
                && d.getDamager() instanceof Player killer && playing(killer)
                && role(killer) == Role.MURDERER
                && killer.getInventory().getItemInMainHand().getType() == Material.IRON_SWORD
                && !killer.equals(victim)) {
            kill(victim, "<gray>was murdered</gray>");
        }
    }

    @Override
    void projectile(ProjectileHitEvent e) {
        // Only arrows shot by players are handled, and the arrow is removed before the target
        // checks, so misses vanish too.
        if (!(e.getEntity() instanceof Arrow arrow)
                || !(arrow.getShooter() instanceof Player shooter)) return;
        arrow.remove(); // shot arrows never stay in the world
        if (!(e.getHitEntity() instanceof Player victim) || !playing(victim)
                || !playing(shooter) || victim.equals(shooter)) return;
        // The role is read before kill so the message can name a murderer and the penalty can be
        // chosen.
        boolean wasMurderer = role(victim) == Role.MURDERER;
        kill(victim, wasMurderer
                ? "<gray>- the murderer - was shot by</gray> <white>" + shooter.getName() + "</white>"
                : "<gray>was shot</gray>");
        // A non-murderer who shoots an innocent also dies unless shooting-innocents-kills-you is
        // turned off; the victim dies either way.
        if (!wasMurderer && role(shooter) != Role.MURDERER
                && cfg().getBoolean("shooting-innocents-kills-you", true)) {
            tell(shooter, "<red>You shot an innocent!</red>");
            kill(shooter, "<gray>shot an innocent</gray>");
        }
    }

    @EventHandler
    public void onShoot(ProjectileLaunchEvent e) {
        // Only arrows shot by a playing player are handled here.
        if (!(e.getEntity() instanceof Arrow)
                || !(e.getEntity().getShooter() instanceof Player p) || !playing(p)) return;
        // give one arrow back a few seconds after shooting, if the player has none left
        later(cfg().getInt("arrow-seconds", 3) * 20L, () -> {
            // The refill waits arrow-seconds (default 3), and only a still-playing bow holder with
            // no arrows gets one, so this path never stacks arrows.
            if (playing(p) && hasBow(p) && !p.getInventory().contains(Material.ARROW))
                p.getInventory().addItem(new ItemStack(Material.ARROW));
        });
    }

    @Override
    boolean canPickUp(Player p, Item item) {
        // A bow is allowed only for a non-murderer without one; gold is always allowed and leaves
        // the gold set so the spawn cap frees up; any other item is refused.
        ItemStack s = item.getItemStack();
        if (s.getType() == Material.BOW) {
            return role(p) != Role.MURDERER && !hasBow(p);
        }
        if (s.getType() == Material.GOLD_INGOT) {
            gold.remove(item);
            return true;
        }
        return false;
    }

    @Override
    boolean canDrop(Player p) {
        // Nothing can ever be dropped, so bows and gold stay with their holder until death.
        return false;
    }

    // ---- end -------------------------------------------------------------

    private boolean murdererAlive() {
        // Players who leave are removed from roles by left, so they never count as a living
        // murderer.
        for (UUID u : alive) if (roles.get(u) == Role.MURDERER) return true;
        return false;
    }

    private boolean othersAlive() {
        for (UUID u : alive) if (roles.get(u) != Role.MURDERER) return true;
        return false;
    }

    @Override
    boolean over() {
        // Before roles are dealt, the round ends only when no one is alive.
        if (roles.isEmpty()) return alive.isEmpty();
        // The round ends when no murderer is alive, no non-murderer is alive, or time reaches
        // length.
        return !murdererAlive() || !othersAlive() || time >= length;
    }

    @Override
    Collection<UUID> winners() {
        List<UUID> out = new ArrayList<>();
        // Murderers win only if one is alive and every non-murderer is dead; otherwise, including
        // when time runs out with both sides alive, the living non-murderers win.
        boolean murderersWin = murdererAlive() && !othersAlive();
        for (UUID u : alive) if ((roles.get(u) == Role.MURDERER) == murderersWin) out.add(u);
        StringBuilder reveal = new StringBuilder("<gray>The murderer"
                + (roles.values().stream().filter(r -> r == Role.MURDERER).count() > 1 ? "s were" : " was")
                + "</gray> <red>");
        List<String> names = new ArrayList<>();
        // Every murderer in roles is named, dead or alive, so the reveal also covers those killed
        // earlier.
        for (Map.Entry<UUID, Role> entry : roles.entrySet())
            if (entry.getValue() == Role.MURDERER) names.add(name(entry.getKey()));
        reveal.append(String.join(", ", names)).append("</red><gray>.</gray>");
        tellAll(reveal.toString());
        tellAll(murderersWin ? "<red><bold>The murderer wins!</bold></red>"
                : "<green><bold>The innocents win!</bold></green>");
        return out;
    }

    @Override
    void cleanupRound() {
        roles.clear();
        // Ingots still on the ground are removed from the world, not just forgotten.
        gold.forEach(Entity::remove);
        gold.clear();
    }

    @Override
    void left(Player p) {
        roles.remove(p.getUniqueId());
    }

    @Override
    List<String> sidebar() {
        int innocents = 0;
        // Counts every living player who is not a murderer, detective included.
        for (UUID u : alive) if (roles.get(u) != Role.MURDERER) innocents++;
        boolean det = false;
        for (UUID u : alive) if (roles.get(u) == Role.DETECTIVE) det = true;
        return List.of("<gray>Time left</gray> <white>" + clock(length - time) + "</white>",
                " ", "<gray>Innocents left</gray> <green>" + innocents + "</green>",
                "<gray>Detective</gray> " + (det ? "<aqua>alive</aqua>" : "<dark_gray>dead</dark_gray>"),
                "  ", map != null
                        ? "<gray>Map</gray> <white>" + map.name() + "</white>"
                        : "<gray>Map</gray> <white>Hide and Seek</white>");
    }

    @Override String barText() {
        return state == State.RUNNING
                ? "<red>Murder Mystery</red> <gray>\u00b7</gray> <white>" + clock(length - time) + "</white>" : null;
    }

    @Override float barProgress() {
        // Fraction of the round left, e.g. length 300 and time 75 give 0.75; a length of zero or
        // less shows a full bar instead of dividing by zero.
        return length <= 0 ? 1f : (float) (length - time) / length;
    }
}
