/*
 * Runs a UHC round in an overworld and a Nether generated from the same seed, with no natural
 * regeneration, hard difficulty and a world border. Players are spread at random distances around
 * a centre. A grace period blocks player-on-player damage until it ends, and later the border
 * starts closing. Once the border starts closing, the Nether is shut and anyone in it is moved
 * back. `tick` drives both timed events from the elapsed `time`, and `kills` feeds the action bar
 * and the sidebar. Two event handlers smelt raw ore drops and route Nether portals between the
 * round's two worlds.
 */
package tech.quavonex.games;

import io.papermc.paper.event.entity.EntityPortalReadyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.PortalType;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

final class Uhc extends Game {

    /**
     * Kill count for each player placed in the round; `prepare` puts every player in at zero, so
     * the sidebar also lists those with no kills.
     */
    private final Map<UUID, Integer> kills = new HashMap<>();
    private World nether;
    private Location center;
    /**
     * `grace` and `shrinkAt` are times in seconds from the start of the round, and `radius` is
     * half the overworld border's width.
     */
    private int radius, grace, shrinkAt;
    private boolean netherOpen;

    Uhc(QuavonexGames plugin, String instance) { super(plugin, "uhc", instance); }

    @Override
    List<String> worldNames() { return List.of(w("uhc"), w("uhc", "_nether")); }

    @Override
    World makeWorld() {
        // The same seed is used for both dimensions.
        long seed = random.nextLong();
        World w = Worlds.fresh(plugin, w("uhc"), World.Environment.NORMAL, seed);
        nether = Worlds.fresh(plugin, w("uhc", "_nether"), World.Environment.NETHER, seed);
        for (World x : List.of(w, nether)) {
            Worlds.rules(x, false, true);
            x.setGameRule(GameRules.NATURAL_HEALTH_REGENERATION, false);
            x.setDifficulty(Difficulty.HARD);
        }
        radius = cfg().getInt("radius", 500);
        center = Worlds.near(w, 0, 0, random);
        w.setSpawnLocation(center);
        w.getWorldBorder().setCenter(center);
        w.getWorldBorder().setSize(radius * 2.0);
        w.getWorldBorder().setWarningDistance(25);
        // The Nether border is centred at the overworld centre divided by 8 and is one eighth as
        // wide, but never under 64. With radius 500 the overworld border is 1000 wide and the
        // Nether border 125.
        nether.getWorldBorder().setCenter(center.getX() / 8, center.getZ() / 8);
        nether.getWorldBorder().setSize(Math.max(64, radius * 2.0 / 8));
        w.setTime(1000);
        // A new world reopens the Nether for the round that follows.
        netherOpen = true;
        return w;
    }

    @Override
    void prepare(List<Player> in) {
        kills.clear();
        grace = cfg().getInt("grace-minutes", 5) * 60;
        shrinkAt = cfg().getInt("shrink-after-minutes", 10) * 60;
        // The spread range is capped to fit inside the border, and the upper bound stays at least
        // 10 above the lower so that `nextInt` gets a positive bound. With radius 500 and the
        // defaults, players land between 100 and 399 blocks from the centre.
        int min = Math.min(cfg().getInt("spread-min", 100), radius / 2);
        int max = Math.max(min + 10, Math.min(cfg().getInt("spread-max", 400), radius - 40));
        for (Player p : in) {
            // Each player is placed at a random angle and distance, on a spot found near that
            // position by `Worlds.near`.
            double a = random.nextDouble() * Math.PI * 2;
            double d = min + random.nextInt(max - min);
            place(p, Worlds.near(world, center.getX() + Math.cos(a) * d,
                    center.getZ() + Math.sin(a) * d, random));
            reset(p, GameMode.SURVIVAL);
            kills.put(p.getUniqueId(), 0);
        }
    }

    @Override
    int countdownSeconds() { return cfg().getInt("countdown", 10); }

    @Override
    void begin() {
        tellAll("<gold>UHC has begun.</gold> <gray>No natural regeneration. Fighting"
                + " starts in</gray> <white>" + clock(grace) + "</white><gray>; the"
                + " border closes after</gray> <white>" + clock(shrinkAt)
                + "</white><gray>.</gray>");
    }

    private boolean pvp() { return time >= grace; }

    @Override
    void tick() {
        // The grace period's end is announced once, exactly when `time` reaches `grace`, with
        // warnings 60 and 10 seconds before.
        if (time == grace)
            titleAll("<red><bold>PvP is on</bold></red>", "<gray>the grace period is over</gray>",
                    Sound.ENTITY_WITHER_SPAWN);
        else if (grace - time == 60 || grace - time == 10)
            tellAll("<yellow>Fighting starts in " + (grace - time) + " seconds.</yellow>");

        if (time == shrinkAt) {
            int to = Math.max(10, cfg().getInt("final-radius", 50));
            long over = cfg().getInt("shrink-minutes", 15) * 60L;
            // The border shrinks gradually to a width of twice the final radius over the
            // configured minutes, and the final radius is never below 10.
            world.getWorldBorder().setSize(to * 2.0, over);
            titleAll("<gold><bold>The border is closing</bold></gold>",
                    "<gray>to ±" + to + " in " + clock((int) over) + " · the Nether is closed</gray>",
                    Sound.BLOCK_BEACON_DEACTIVATE);
            closeNether();
        } else if (shrinkAt - time == 60)
            tellAll("<yellow>The border starts closing in a minute, and the Nether"
                    + " closes - get back to the overworld.</yellow>");

        for (Player p : alivePlayers())
            p.sendActionBar(MM.deserialize("<gold>UHC</gold> <gray>·</gray> <white>"
                    + kills.getOrDefault(p.getUniqueId(), 0) + "</white> <gray>kills · "
                    + (pvp() ? "PvP on" : "PvP in " + clock(grace - time)) + "</gray>"));
    }

    private void closeNether() {
        netherOpen = false;
        if (nether == null) return;
        // Players are sent back within 60% of half the border's current width minus 20, but never
        // less than 10 blocks from the centre.
        double r = world.getWorldBorder().getSize() / 2 - 20;
        // Iterates over a copy, because teleporting players out of the Nether changes its player
        // list.
        for (Player p : List.copyOf(nether.getPlayers())) {
            double a = random.nextDouble() * Math.PI * 2;
            double d = random.nextDouble() * Math.max(10, r * 0.6);
            place(p, Worlds.near(world, center.getX() + Math.cos(a) * d,
                    center.getZ() + Math.sin(a) * d, random));
            tell(p, "<gray>The Nether has closed - you're back in the overworld.</gray>");
        }
    }

    @Override
    boolean hunger() { return true; }
    @Override
    boolean build(Player p, Block b, boolean place) { return true; }

    @Override
    void damage(EntityDamageEvent e, Player victim) {
        // During the grace period, only damage from a player or from a projectile a player shot is
        // cancelled; mobs, falls and the environment still hurt.
        if (!pvp() && e instanceof EntityDamageByEntityEvent d) {
            if (d.getDamager() instanceof Player
                    || (d.getDamager() instanceof Projectile pr && pr.getShooter() instanceof Player))
                e.setCancelled(true);
        }
    }

    @Override
    void died(Player p, PlayerDeathEvent e) {
        e.setKeepInventory(false);
        Player killer = p.getKiller();
        // A kill only counts if the killer is someone else who is still alive in the round.
        if (killer != null && killer != p && alive.contains(killer.getUniqueId())) {
            // `merge` adds one to the existing count, or starts at 1 for a killer with no entry.
            int k = kills.merge(killer.getUniqueId(), 1, Integer::sum);
            killer.playSound(killer, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
            killer.sendActionBar(MM.deserialize("<red>☠</red> <white>" + p.getName() + "</white>"
                    + " <gray>· " + k + " kills</gray>"));
        }
        if (cfg().getBoolean("drop-heads", true)) {
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            head.editMeta(SkullMeta.class, m -> m.setOwningPlayer(p));
            e.getDrops().add(head);
        }
        out(p, (killer != null && killer != p ? "<gray>was killed by</gray> <white>"
                + killer.getName() + "</white>" : "<gray>died</gray>"));
    }

    @Override
    Location watchSpot() {
        return center == null ? null : center.clone().add(0, 25, 0);
    }

    @EventHandler
    public void onOreDrop(BlockDropItemEvent e) {
        // Only blocks broken inside the round's worlds by a player in the round are affected.
        if (!inGame(e.getBlock().getWorld()) || !playing(e.getPlayer())) return;
        if (!cfg().getBoolean("cut-clean", true)) return;
        int xp = 0;
        for (Item it : e.getItems()) {
            ItemStack s = it.getItemStack();
            Material to = switch (s.getType()) {
                case RAW_IRON -> Material.IRON_INGOT;
                case RAW_GOLD -> Material.GOLD_INGOT;
                case RAW_COPPER -> Material.COPPER_INGOT;
                default -> null;
            };
            if (to == null) continue;
            it.setItemStack(new ItemStack(to, s.getAmount()));
            // Experience equals the number of raw items turned into ingots, and is dropped as one
            // orb at the block's centre.
            xp += s.getAmount();
        }
        if (xp > 0) {
            // Copied into a final local so the lambda can use it.
            int n = xp;
            e.getBlock().getWorld().spawn(e.getBlock().getLocation().add(.5, .5, .5),
                    ExperienceOrb.class, o -> o.setExperience(n));
        }
    }

    @EventHandler
    public void onPortal(EntityPortalReadyEvent e) {
        World from = e.getEntity().getWorld();
        if (!inGame(from)) return;
        // While the Nether is open, Nether portals swap between the round's overworld and Nether.
        // Every other portal use, including any portal once the Nether has closed, is cancelled.
        if (e.getPortalType() == PortalType.NETHER && netherOpen)
            e.setTargetWorld(from.equals(world) ? nether : world);
        else {
            e.setCancelled(true);
            if (e.getEntity() instanceof Player p && e.getPortalType() == PortalType.NETHER)
                p.sendActionBar(MM.deserialize("<red>The Nether is closed.</red>"));
        }
    }

    /**
     * A round that started with one player ends when nobody is alive; a larger round ends when one
     * or no player is left.
     */
    @Override
    boolean over() { return alive.size() <= (startedWith <= 1 ? 0 : 1); }

    @Override
    void cleanupRound() { nether = null; }

    @Override
    List<String> sidebar() {
        List<String> out = new ArrayList<>();
        out.add("<gray>Time</gray> <white>" + clock(time) + "</white>");
        out.add("<gray>PvP</gray> " + (pvp() ? "<red>on</red>" : "<white>in "
                + clock(grace - time) + "</white>"));
        out.add("<gray>Border</gray> <white>±" + (world == null ? 0
                : (int) (world.getWorldBorder().getSize() / 2)) + "</white>"
                + (time < shrinkAt ? " <dark_gray>closes in " + clock(shrinkAt - time)
                + "</dark_gray>" : ""));
        out.add("<gray>Alive</gray> <white>" + alive.size() + "</white>");
        out.add(" ");
        // Lists up to six players with the most kills, highest first, with eliminated players in
        // dark gray.
        List<UUID> order = new ArrayList<>(kills.keySet());
        order.sort((a, b) -> Integer.compare(kills.getOrDefault(b, 0), kills.getOrDefault(a, 0)));
        for (UUID u : order.subList(0, Math.min(6, order.size())))
            out.add((alive.contains(u) ? "<white>" : "<dark_gray>") + name(u)
                    + " <yellow>" + kills.getOrDefault(u, 0) + "</yellow>");
        return out;
    }

    @Override
    String barText() {
        return state == State.RUNNING ? "<gold>UHC</gold> <gray>· border ±"
                + (int) (world.getWorldBorder().getSize() / 2) + " · " + alive.size()
                + " alive ·</gray> <white>" + clock(time) + "</white>" : null;
    }
}
