/*
 * Runs a hide-and-seek round on a copied world. makeWorld picks a map, copies it, fixes a start
 * point and a square of bounds, and builds a box above the start where the first seekers wait.
 * prepare hands out roles, begin blinds the seekers, and tick drives the clock: release at time ==
 * hide, glowing near the end, periodic taunts and bounds checks. damage turns a hider hit by a
 * seeker into a seeker. The roles map is the shared state that every role query reads, and the
 * round is over once no hider is left or hide + length seconds have passed.
 */
package tech.quavonex.games;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

final class HideAndSeek extends Game {

    enum Role { HIDER, SEEKER }

    /**
     * A player with no entry here is treated as a hider, because seeker() only tests for SEEKER.
     */
    private final Map<UUID, Role> roles = new HashMap<>();
    /**
     * The seekers chosen in prepare, kept in insertion order; winners() falls back to them when no
     * hider remains.
     */
    private final Set<UUID> firstSeekers = new LinkedHashSet<>();
    /**
     * The number of hiders each seeker has hit, used for the sidebar ranking.
     */
    private final Map<UUID, Integer> found = new HashMap<>();

    private Location start, box;
    private String mapName = "";
    /**
     * Inclusive block bounds; tick compares positions against maxX + 1 and maxZ + 1 so that the
     * whole last block counts as inside.
     */
    private int minX, minZ, maxX, maxZ;
    /**
     * Lengths in seconds of the hiding phase and the seeking phase, read again in each prepare.
     */
    private int hide, length;

    HideAndSeek(QuavonexGames plugin, String instance) { super(plugin, "hideandseek", instance); }

    @Override World makeWorld() throws Exception {
        World w;
        if ((map = chooseMap()) != null) {
            w = Worlds.copy(plugin, w(id), map.folder());
            start = map.center(w, new Location(w, 0.5, 64, 0.5));
            int r = map.radius(50);
            // The bounds form a square around the start, for example start x 100 with r 50 gives
            // minX 50 and maxX 150.
            minX = start.getBlockX() - r; maxX = start.getBlockX() + r;
            minZ = start.getBlockZ() - r; maxZ = start.getBlockZ() + r;
            mapName = map.name();
        } else {
            // Fall back to the maps of the Kenshin's Hide and Seek plugin, if there are any.
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder()
                    .getParentFile(), "KenshinsHideAndSeek/maps.yml"));
            ConfigurationSection maps = cfg.getConfigurationSection("maps");
            // With no map chosen and no fallback entries there is nothing to copy, so world
            // creation fails.
            if (maps == null || maps.getKeys(false).isEmpty())
                throw new IllegalStateException("no Hide and Seek map: download one into plugins/QuavonexGames/maps/hideandseek/");
            List<String> names = new ArrayList<>(maps.getKeys(false));
            mapName = names.get(random.nextInt(names.size()));
            ConfigurationSection s = maps.getConfigurationSection(mapName);
            w = Worlds.copy(plugin, w(id), Worlds.folderOf(s.getString("world", "hns_maps")));
            start = new Location(w, s.getDouble("spawns.game.x"), s.getDouble("spawns.game.y"), s.getDouble("spawns.game.z"));
            // Flooring the minimums and ceiling the maximums widens fractional bounds outward, so
            // min 10.4 becomes 10 and max 20.2 becomes 21.
            minX = (int) Math.floor(s.getDouble("bounds.min.x")); minZ = (int) Math.floor(s.getDouble("bounds.min.z"));
            maxX = (int) Math.ceil(s.getDouble("bounds.max.x")); maxZ = (int) Math.ceil(s.getDouble("bounds.max.z"));
        }
        Worlds.rules(w, false, false);
        w.setGameRule(GameRules.ADVANCE_TIME, false);    // fixed daylight
        w.setGameRule(GameRules.ADVANCE_WEATHER, false);
        w.setGameRule(GameRules.FALL_DAMAGE, false);
        // 6000 ticks is noon, and with time advancement switched off the world stays there.
        w.setTime(6000);
        w.setSpawnLocation(start);
        // Must run after start is set, since the box is built above it.
        box = buildBox(w);
        return w;
    }

    /** Builds a black glass box with a barrier roof above the start, where the seekers wait;
     *  returns the spot on its floor. */
    private Location buildBox(World w) {
        int cx = start.getBlockX(), cz = start.getBlockZ();
        int h = start.getBlockY();
        // Scans the 5x5 columns under the box for the highest block, so the floor clears the
        // terrain; h starts at the start's own Y.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            h = Math.max(h, w.getHighestBlockYAt(cx + dx, cz + dz));
        // The cap keeps the floor (top - 1) through the roof (top + 3) below the height limit, for
        // example h 70 gives floor 77, open space 78 to 80 and roof 81.
        int top = Math.min(w.getMaxHeight() - 6, h + 8); // first block above the floor
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            boolean wall = Math.abs(dx) == 2 || Math.abs(dz) == 2;
            // Passing false skips physics updates while the blocks are placed.
            w.getBlockAt(cx + dx, top - 1, cz + dz).setType(Material.BLACK_STAINED_GLASS, false);
            for (int i = 0; i <= 2; i++)
                w.getBlockAt(cx + dx, top + i, cz + dz).setType(wall ? Material.BLACK_STAINED_GLASS : Material.AIR, false);
            w.getBlockAt(cx + dx, top + 3, cz + dz).setType(Material.BARRIER, false);
        }
        // The centre of the floor block, so seekers placed here stand inside the 3x3 interior.
        return new Location(w, cx + 0.5, top, cz + 0.5);
    }

    @Override String describe() {
        // Reports the type of the block under the start as well as the bounds.
        return "map " + mapName + ", start " + start.getBlockX() + " " + start.getBlockY() + " " + start.getBlockZ()
                + " on " + start.getBlock().getRelative(0, -1, 0).getType().name().toLowerCase(Locale.ROOT)
                + ", bounds " + minX + "," + minZ + " to " + maxX + "," + maxZ;
    }

    @Override boolean freezeOnCountdown() { return false; }
    @Override int countdownSeconds() { return cfg().getInt("countdown", 5); }
    /**
     * Null until makeWorld has set start.
     */
    @Override Location watchSpot() { return start == null ? null : start.clone().add(0, 8, 0); }

    @Override void boardMade(Scoreboard board) {
        Team team = board.registerNewTeam("hns");
        // Hidden name tags keep hiders from being spotted through walls, and turning collision off
        // stops players from pushing each other.
        team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
        team.setOption(Team.Option.COLLISION_RULE, Team.OptionStatus.NEVER);
    }

    @Override void prepare(List<Player> entrants) {
        roles.clear(); firstSeekers.clear(); found.clear();
        hide = cfg().getInt("hide-seconds", 45);
        length = cfg().getInt("seek-seconds", 300);

        Player first = entrants.get(random.nextInt(entrants.size()));
        List<Player> seekers = partyHere(first);
        // For example 10 entrants give a cap of 3, and 2 entrants give 1, because of the Math.max.
        int cap = Math.max(1, entrants.size() / 3); // at most a third of the players start as seekers
        // subList keeps the first cap players in the order that partyHere returned.
        if (seekers.size() > cap) seekers = seekers.subList(0, cap);
        for (Player p : seekers) { roles.put(p.getUniqueId(), Role.SEEKER); firstSeekers.add(p.getUniqueId()); }

        Team team = board() == null ? null : board().getTeam("hns");
        for (Player p : entrants) {
            // putIfAbsent leaves the seekers chosen above unchanged.
            roles.putIfAbsent(p.getUniqueId(), Role.HIDER);
            if (team != null) team.addEntry(p.getName());
            boolean seeker = roles.get(p.getUniqueId()) == Role.SEEKER;
            // Hiders are scattered up to one block from the start on x and z; seekers go into the
            // box.
            place(p, seeker ? box : start.clone().add(random.nextDouble() * 2 - 1, 0, random.nextDouble() * 2 - 1));
            reset(p, GameMode.ADVENTURE);
            if (seeker) {
                title(p, "<red><bold>SEEKER</bold></red>",
                        "<gray>you come down in " + (hide + countdownSeconds()) + " seconds</gray>", Sound.ENTITY_WOLF_GROWL);
            } else {
                title(p, "<green><bold>HIDER</bold></green>",
                        "<gray>hide when the countdown ends - " + hide + " seconds</gray>", Sound.BLOCK_NOTE_BLOCK_BELL);
            }
        }
        tellAll("<gray>Seeker" + (seekers.size() == 1 ? "" : "s") + ":</gray> <red>"
                + String.join(", ", seekers.stream().map(Player::getName).toList())
                + "</red><gray>. A hider who is hit seeks too. Hide for " + clock(length) + " to win.</gray>");
    }

    @Override void begin() {
        for (Player p : online()) {
            // The duration is in ticks and covers the hiding phase plus one second, for example
            // hide 45 gives 920; tick removes the effect when the seekers are released.
            if (seeker(p)) p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, hide * 20 + 20, 0, false, false, false));
        }
        titleAll("<green><bold>HIDE!</bold></green>", "<gray>the seekers come in " + hide + " seconds</gray>", Sound.ENTITY_PLAYER_LEVELUP);
    }

    private boolean seeker(Player p) { return roles.get(p.getUniqueId()) == Role.SEEKER; }
    /**
     * True only once the hiding phase has ended.
     */
    private boolean seeking() { return state == State.RUNNING && time >= hide; }

    private List<Player> hiders() {
        List<Player> out = new ArrayList<>();
        for (Player p : alivePlayers()) if (!seeker(p)) out.add(p);
        return out;
    }
    private List<Player> seekers() {
        List<Player> out = new ArrayList<>();
        for (Player p : alivePlayers()) if (seeker(p)) out.add(p);
        return out;
    }

    private void arm(Player p) {
        ItemStack sword = new ItemStack(Material.WOODEN_SWORD);
        sword.editMeta(m -> { m.setUnbreakable(true);
            m.displayName(MM.deserialize("<!italic><red>Seeker's sword</red> <gray>(hit a hider)</gray>")); });
        // Slot 0 is overwritten, so the sword takes the first hotbar slot.
        p.getInventory().setItem(0, sword);
    }

    @Override void tick() {
        int end = hide + length;

        // Runs on the single tick where time equals hide: every seeker, including anyone turned
        // seeker early, is cleared of blindness, moved to the start and armed.
        if (time == hide) {
            for (Player p : seekers()) {
                p.removePotionEffect(PotionEffectType.BLINDNESS);
                place(p, start);
                arm(p);
            }
            titleAll("<red><bold>Ready or not...</bold></red>", "<gray>the seekers are coming</gray>", Sound.ENTITY_WITHER_SPAWN);
        }

        int glow = cfg().getInt("glow-last-seconds", 30);
        // For example hide 45, length 300 and glow 30 trigger at time 315; only players who are
        // still hiders at that moment glow.
        if (seeking() && end - time == glow) {
            for (Player p : hiders()) p.setGlowing(true);
            tellAll("<yellow>The hiders glow for the last " + glow + " seconds!</yellow>");
        }

        int taunt = cfg().getInt("taunt-seconds", 60);
        // With taunt 60 and hide 45, taunts fire at times 105, 165 and so on; time > hide skips
        // the release tick, and taunt 0 turns them off.
        if (seeking() && taunt > 0 && time > hide && (time - hide) % taunt == 0) taunt();

        for (Player p : alivePlayers()) {
            Location l = p.getLocation();
            // Seekers still waiting in the box are left alone; anyone else outside the bounds goes back to the start.
            if ((seeking() || !seeker(p)) && (l.getX() < minX || l.getX() > maxX + 1 || l.getZ() < minZ || l.getZ() > maxZ + 1)) {
                place(p, start);
                tell(p, "<gray>That's outside the map.</gray>");
            }
            // Before release, each role sees its own countdown; afterwards every player sees the
            // hider count and the remaining seek time.
            if (time < hide)
                p.sendActionBar(MM.deserialize(seeker(p)
                        ? "<red>Seeker</red> <gray>· out in</gray> <white>" + (hide - time) + "s</white>"
                        : "<green>Hide!</green> <gray>· the seekers come in</gray> <white>" + (hide - time) + "s</white>"));
            else
                p.sendActionBar(MM.deserialize((seeker(p) ? "<red>Seeker</red>" : "<green>Hider</green>")
                        + " <gray>· " + hiders().size() + " hiding · " + clock(end - time) + "</gray>"));
        }
    }

    private void taunt() {
        List<Player> hid = hiders();
        // Does nothing when no hider is alive.
        if (hid.isEmpty()) return;
        Player h = hid.get(random.nextInt(hid.size()));
        // The firework is spawned two blocks above the hider to give away their position.
        h.getWorld().spawn(h.getLocation().add(0, 2, 0), Firework.class, f -> {
            FireworkMeta fm = f.getFireworkMeta();
            fm.addEffect(FireworkEffect.builder().with(FireworkEffect.Type.BURST).withColor(Color.RED, Color.YELLOW).build());
            fm.setPower(1);
            f.setFireworkMeta(fm);
        });
        h.getWorld().playSound(h.getLocation(), Sound.ENTITY_CAT_AMBIENT, 2f, 1f);
        tellAll("<gold>Taunt!</gold> <gray>A firework went up over a hider.</gray>");
    }

    @Override void damage(EntityDamageEvent event, Player victim) {
        event.setCancelled(true); // combat never hurts
        // The return to the start is deferred one tick, so it runs after this damage handler
        // returns.
        if (event.getCause() == EntityDamageEvent.DamageCause.VOID) { later(1, () -> place(victim, start)); return; }
        // Hits only count during the seeking phase and only when another entity caused them.
        if (!(event instanceof EntityDamageByEntityEvent e) || !seeking()) return;

        // The hitter is either the attacking player or the player who shot the projectile;
        // anything else yields null.
        Player by = e.getDamager() instanceof Player d ? d
                : e.getDamager() instanceof Projectile pr && pr.getShooter() instanceof Player sh ? sh : null;
        // Only a playing seeker hitting a hider converts them, so hits between seekers and hits by
        // hiders do nothing.
        if (by == null || !playing(by) || !seeker(by) || seeker(victim)) return;

        roles.put(victim.getUniqueId(), Role.SEEKER); // you were hiding, now you seek
        found.merge(by.getUniqueId(), 1, Integer::sum);
        // Clears any end-of-round glow now that the player is no longer hiding.
        victim.setGlowing(false);
        arm(victim);
        title(victim, "<red><bold>FOUND</bold></red>", "<gray>by " + by.getName() + " - now you seek</gray>", Sound.ENTITY_VILLAGER_HURT);
        by.playSound(by, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
        int left = hiders().size();
        tellAll("<red>" + victim.getName() + "</red> <gray>was found by</gray> <white>" + by.getName()
                + "</white><gray>. " + left + " hiding.</gray>");
        // The end check runs on the next tick, after the role change above is in place.
        later(1, this::checkEnd);
    }

    @Override boolean over() {
        // Ends either when every hider has been found or when the seeking time has run out.
        return state == State.RUNNING && (hiders().isEmpty() || time >= hide + length);
    }

    @Override Collection<UUID> winners() {
        List<UUID> out = new ArrayList<>();
        for (Player p : hiders()) out.add(p.getUniqueId()); // still hidden at the end
        // Any remaining hiders win; otherwise the first seekers who are still in the game win.
        if (!out.isEmpty()) return out;
        for (UUID u : firstSeekers) if (players.containsKey(u)) out.add(u);
        return out;
    }

    /**
     * Dropping the role and the glow keeps a departed player out of the seeker lists.
     */
    @Override void left(Player p) { roles.remove(p.getUniqueId()); p.setGlowing(false); }

    @Override void cleanupRound() {
        for (Player p : online()) p.setGlowing(false);
        roles.clear();
    }

    @Override List<String> sidebar() {
        List<String> out = new ArrayList<>();
        out.add("<gray>Map</gray> <white>" + mapName + "</white>");
        // During the hiding phase the sidebar shows that countdown instead of the total time left.
        if (state == State.RUNNING && time < hide)
            out.add("<gray>Hiding</gray> <yellow>" + (hide - time) + "s</yellow>");
        else
            out.add("<gray>Time left</gray> <white>" + clock(hide + length - time) + "</white>");
        out.add(" ");
        out.add("<gray>Hiders</gray> <green>" + hiders().size() + "</green>");
        out.add("<gray>Seekers</gray> <red>" + seekers().size() + "</red>");
        if (!found.isEmpty()) {
            out.add("  ");
            List<UUID> top = new ArrayList<>(found.keySet());
            // Sorts by hit count, highest first, and the list below shows at most four seekers;
            // ties keep the HashMap's key order.
            top.sort((a, b) -> Integer.compare(found.get(b), found.get(a)));
            for (UUID u : top.subList(0, Math.min(4, top.size())))
                out.add("<white>" + name(u) + "</white> <yellow>" + found.get(u) + "</yellow>");
        }
        return out;
    }

    @Override String barText() {
        if (state != State.RUNNING) return null;
        return time < hide
                ? "<green>Hide!</green> <gray>· seekers in</gray> <white>" + (hide - time) + "s</white>"
                : "<green>Hide and Seek</green> <gray>· " + hiders().size() + " hiding ·</gray> <white>" + clock(hide + length - time) + "</white>";
    }

    @Override float barProgress() {
        // The bar falls from 1 to 0 within each phase, for example hide 45 at time 15 gives 30 /
        // 45, about 0.67; Math.max keeps the divisor at least 1 when hide or length is 0.
        return time < hide ? (float) (hide - time) / Math.max(1, hide)
                : (float) (hide + length - time) / Math.max(1, length);
    }
}
