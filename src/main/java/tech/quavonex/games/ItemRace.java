/*
 * Runs a timed item-collecting round on a fresh overworld and nether pair. makeWorld builds both
 * worlds from one seed, prepare scatters players around a shared spawn and resets the score, skip
 * and target maps, and begin hands each player a skip stack and a first target. Each tick checks
 * every alive player's inventory for their target, takes one, adds a point and draws a new target
 * through pick, whose tier depends on the score. The barrier skip stacks mirror the skips map and
 * are kept out of other inventories and death drops. The round ends when time reaches length or no
 * one is alive, and the highest positive scores win.
 */
package tech.quavonex.games;

import io.papermc.paper.event.entity.EntityPortalReadyEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.PortalType;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Item hunt: each player gets a target item to obtain. Having it in the inventory takes one,
 * scores a point and picks the next target, weighted toward harder items as the score climbs.
 * Most points when time runs out wins. Nether portals link the worlds, and a skip item
 * (barrier) can skip the current target.
 */
final class ItemRace extends Game {

    // Tiered item pools so the list escalates with your score.
    static final List<Material> EASY = List.of(
            Material.OAK_LOG, Material.COBBLESTONE, Material.DIRT, Material.CRAFTING_TABLE,
            Material.STICK, Material.WOODEN_PICKAXE, Material.STONE_PICKAXE, Material.FURNACE,
            Material.CHEST, Material.TORCH, Material.COAL, Material.WHEAT_SEEDS, Material.BOWL,
            Material.OAK_SAPLING, Material.APPLE, Material.STONE_SWORD, Material.SAND,
            Material.GRAVEL, Material.FLINT, Material.LADDER, Material.OAK_BOAT,
            Material.OAK_DOOR, Material.WHITE_WOOL, Material.STRING, Material.BONE,
            Material.ROTTEN_FLESH, Material.DANDELION, Material.POPPY, Material.CHARCOAL,
            Material.STONE);

    /**
     * Drawn from once a player has 3 points, three times in four up to 6 points and one time in
     * three from 7 points on.
     */
    static final List<Material> MEDIUM = List.of(
            Material.IRON_INGOT, Material.BUCKET, Material.SHIELD, Material.BREAD, Material.GLASS,
            Material.BOW, Material.ARROW, Material.SHEARS, Material.IRON_PICKAXE,
            Material.COPPER_INGOT, Material.LEATHER, Material.PAPER, Material.BOOK,
            Material.FISHING_ROD, Material.COOKED_BEEF, Material.COOKED_PORKCHOP,
            Material.FLINT_AND_STEEL, Material.RAIL, Material.CAMPFIRE, Material.LANTERN,
            Material.CAULDRON, Material.HOPPER, Material.COMPASS, Material.CLOCK, Material.MAP,
            Material.SUGAR_CANE, Material.CACTUS, Material.PUMPKIN, Material.MELON_SLICE,
            Material.EGG, Material.FEATHER, Material.WHITE_BED, Material.LAPIS_LAZULI,
            Material.REDSTONE, Material.GOLD_INGOT, Material.IRON_HELMET, Material.IRON_BOOTS,
            Material.SPYGLASS);

    /**
     * Only reached at 7 or more points, where it is drawn two times in three.
     */
    static final List<Material> HARD = List.of(
            Material.DIAMOND, Material.OBSIDIAN, Material.ENDER_PEARL, Material.BLAZE_ROD,
            Material.NETHER_WART, Material.QUARTZ, Material.GLOWSTONE_DUST, Material.MAGMA_CREAM,
            Material.GHAST_TEAR, Material.SLIME_BALL, Material.GOLDEN_APPLE, Material.ENCHANTING_TABLE,
            Material.ANVIL, Material.EMERALD, Material.DIAMOND_PICKAXE, Material.CAKE,
            Material.HONEY_BOTTLE, Material.AMETHYST_SHARD, Material.SADDLE, Material.NAME_TAG,
            Material.TRIDENT, Material.CROSSBOW, Material.SPIDER_EYE, Material.GUNPOWDER,
            Material.TNT, Material.JUKEBOX, Material.BRICK, Material.NETHER_BRICK, Material.SOUL_SAND);

    /**
     * Tags barrier stacks in persistent data so isSkip can tell skip items from ordinary barriers.
     */
    private final NamespacedKey skipKey;
    /**
     * Current target per player; tick skips any player without an entry, as after left or
     * cleanupRound.
     */
    private final Map<UUID, Material> target = new HashMap<>();
    /**
     * Kept when a player leaves, so the sidebar still lists them, greyed out.
     */
    private final Map<UUID, Integer> score = new HashMap<>();
    /**
     * Remaining skips; giveSkip sets the barrier stack amount from this value.
     */
    private final Map<UUID, Integer> skips = new HashMap<>();
    /**
     * Set in makeWorld and read by onPortal as the other end of every nether portal.
     */
    private World nether;
    /**
     * Round length in seconds, compared against time; the default of 30 minutes gives 1800.
     */
    private int length;

    ItemRace(QuavonexGames plugin, String instance) {
        super(plugin, "itemrace", instance);
        this.skipKey = new NamespacedKey(plugin, "skip");
    }

    @Override
    List<String> worldNames() {
        return List.of(w("itemrace"), w("itemrace", "_nether"));
    }

    @Override
    World makeWorld() {
        // Both worlds share one seed.
        long s = random.nextLong();
        World w = Worlds.fresh(plugin, w("itemrace"), World.Environment.NORMAL, s);
        nether = Worlds.fresh(plugin, w("itemrace", "_nether"), World.Environment.NETHER, s);
        for (World x : List.of(w, nether)) {
            Worlds.rules(x, true, true);
        }
        w.getWorldBorder().setCenter(0, 0);
        // The border size is a full side length, so the radius is doubled: the default 2000 gives
        // a 4000-block square centred on the origin.
        w.getWorldBorder().setSize(cfg().getInt("border-radius", 2000) * 2.0);
        w.setTime(1000);
        return w;
    }

    @Override
    void prepare(List<Player> in) {
        // The shared centre becomes the world spawn, which respawn and watchSpot then read.
        Location c = Worlds.near(world, 0, 0, random);
        world.setSpawnLocation(c);
        score.clear();
        skips.clear();
        target.clear();
        for (Player p : in) {
            // Each axis is offset by nextInt(21) - 10, so from -10 to +10 blocks around the
            // centre.
            place(p, Worlds.near(world, c.getX() + random.nextInt(21) - 10,
                    c.getZ() + random.nextInt(21) - 10, random));
            reset(p, GameMode.SURVIVAL);
            score.put(p.getUniqueId(), 0);
            skips.put(p.getUniqueId(), cfg().getInt("skips", 3));
        }
        this.length = cfg().getInt("minutes", 30) * 60;
    }

    @Override
    void begin() {
        // Runs after prepare has set every score to 0, so each first target comes from the easy
        // pool.
        for (Player p : alivePlayers()) {
            giveSkip(p);
            next(p);
        }
    }

    @Override
    boolean hunger() {
        return true;
    }

    @Override
    boolean build(Player p, Block b, boolean place) {
        return true;
    }

    /** No PvP in a hunt. */
    @Override
    void damage(EntityDamageEvent e, Player victim) {
        // Cancels hits from a player and from projectiles a player shot; mob and environmental
        // damage still apply.
        if (e instanceof EntityDamageByEntityEvent d
                && (d.getDamager() instanceof Player
                        || d.getDamager() instanceof Projectile pr && pr.getShooter() instanceof Player)) {
            e.setCancelled(true);
        }
    }

    /** Skip items are never dropped on death. */
    @Override
    void died(Player p, PlayerDeathEvent e) {
        // Only the drop list is filtered; the count in the skips map is not changed here.
        e.getDrops().removeIf(this::isSkip);
    }

    @Override
    Location respawn(Player p) {
        return Worlds.near(world, world.getSpawnLocation().getX(), world.getSpawnLocation().getZ(), random);
    }

    @Override
    Location watchSpot() {
        // Null before a world exists; otherwise 15 blocks above spawn.
        return world == null ? null : world.getSpawnLocation().clone().add(0, 15, 0);
    }

    @Override
    boolean over() {
        // Ends on the first tick where time reaches length, or as soon as the alive set is empty.
        return time >= length || alive.isEmpty();
    }

    @Override
    Collection<UUID> winners() {
        // best starts at 0, so a round where nobody scored returns no winners, and tied top scores
        // all win: scores 4, 4 and 2 give two winners.
        int best = 0;
        for (UUID u : alive) {
            best = Math.max(best, score.getOrDefault(u, 0));
        }
        List<UUID> out = new ArrayList<>();
        if (best <= 0) {
            return out;
        }
        for (UUID u : alive) {
            if (score.getOrDefault(u, 0) == best) {
                out.add(u);
            }
        }
        return out;
    }

    // ---- targets ----------------------------------------------------------

    private Material pick(int points) {
        // Points 0 to 2 always use EASY; 3 to 6 use EASY when nextInt(4) is 0, else MEDIUM; 7 and
        // up use MEDIUM when nextInt(3) is 0, else HARD. At 5 points a roll of 0 still gives EASY.
        List<Material> pool = points < 3 ? EASY
                : points < 7 ? (random.nextInt(4) == 0 ? EASY : MEDIUM)
                : (random.nextInt(3) == 0 ? MEDIUM : HARD);
        // Uniform draw within the pool, so the same item can come up again.
        return pool.get(random.nextInt(pool.size()));
    }

    private void next(Player p) {
        // tick calls this after adding the point, so the new score already decides the tier.
        Material m = pick(score.getOrDefault(p.getUniqueId(), 0));
        target.put(p.getUniqueId(), m);
        title(p, "<aqua><bold>Get:</bold></aqua> <white>" + BlockShuffle.nice(m) + "</white>",
                "<gray>" + score.getOrDefault(p.getUniqueId(), 0) + " points so far</gray>",
                Sound.BLOCK_NOTE_BLOCK_BELL);
        // The chat line uses a translatable component, so each client shows the item name in its
        // own language.
        p.sendMessage(plugin.prefix(display())
                .append(MM.deserialize("<gray>Next item:</gray> "))
                .append(Component.translatable(m.translationKey())
                        .color(NamedTextColor.WHITE)));
    }

    @Override
    void tick() {
        for (Player p : alivePlayers()) {
            Material want = target.get(p.getUniqueId());
            if (want == null) {
                continue;
            }
            // True for any amount of the material in the inventory.
            if (p.getInventory().contains(want)) {
                // Finds the first slot holding the target and removes a one-item copy of that
                // stack, so a slot of 5 iron ingots keeps 4.
                p.getInventory().removeItem(p.getInventory().getItem(p.getInventory().first(want)).asOne());
                // merge returns the new total, used in the broadcast.
                int s = score.merge(p.getUniqueId(), 1, Integer::sum);
                p.playSound(p, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.5f);
                tellAll("<green>+1</green> <white>" + p.getName() + "</white> <gray>got</gray> <white>"
                        + BlockShuffle.nice(want) + "</white> <gray>(" + s + ")</gray>");
                next(p);
                // Re-reads the target so the action bar shows the new one this tick; at most one
                // item scores per player per tick.
                want = target.get(p.getUniqueId());
            }
            p.sendActionBar(MM.deserialize("<aqua>Get:</aqua> <white>" + BlockShuffle.nice(want)
                    + "</white> <gray>· " + score.getOrDefault(p.getUniqueId(), 0) + " points · "
                    + skips.getOrDefault(p.getUniqueId(), 0) + " skips · "
                    + clock(length - time) + "</gray>"));
        }
        // The checks use equality, so each warning fires once, on the tick where exactly 300, 60
        // or 10 seconds remain.
        int leftNow = length - time;
        if (leftNow == 300 || leftNow == 60 || leftNow == 10) {
            // 300 reads "5 minutes", 60 reads "1 minute" and 10 reads "10 seconds".
            titleAll("", "<gold>"
                    + (leftNow >= 60 ? (leftNow / 60) + " minute" + (leftNow >= 120 ? "s" : "")
                            : leftNow + " seconds") + " left!</gold>", Sound.BLOCK_NOTE_BLOCK_HAT);
        }
    }

    // ---- skip item --------------------------------------------------------

    private ItemStack skipItem(int n) {
        // The amount is at least 1; giveSkip only calls this with a positive count.
        ItemStack it = new ItemStack(Material.BARRIER, Math.max(1, n));
        it.editMeta(m -> {
            // <!italic> drops the default italics of a custom item name.
            m.displayName(MM.deserialize("<!italic><red>Skip this item</red> <gray>(right-click)</gray>"));
            m.getPersistentDataContainer().set(skipKey, PersistentDataType.BYTE, (byte) 1);
        });
        return it;
    }

    private boolean isSkip(ItemStack it) {
        // Needs both the barrier type and the key, so plain barriers never count as skips.
        return it != null && it.getType() == Material.BARRIER && it.hasItemMeta()
                && it.getItemMeta().getPersistentDataContainer().has(skipKey);
    }

    private void giveSkip(Player p) {
        // The skips map is the source of truth and the barrier stack only mirrors it. Every old
        // stack is removed, then one stack of the remaining count goes into hotbar slot 8, or into
        // a free slot if the player has put something else there. At zero no stack is given.
        int n = skips.getOrDefault(p.getUniqueId(), 0);
        for (ItemStack it : p.getInventory().getContents()) {
            if (isSkip(it)) {
                p.getInventory().remove(it);
            }
        }
        if (n > 0) {
            // Slot 8 is the last hotbar slot.
            if (p.getInventory().getItem(8) == null) {
                p.getInventory().setItem(8, skipItem(n));
            } else {
                p.getInventory().addItem(skipItem(n));
            }
        }
    }

    void skip(Player p) {
        if (!playing(p)) {
            tell(p, "<gray>You can only skip during a round.</gray>");
            return;
        }
        // A skip draws a fresh target without changing the score.
        int n = skips.getOrDefault(p.getUniqueId(), 0);
        if (n <= 0) {
            tell(p, "<red>No skips left.</red>");
            return;
        }
        // Decremented before giveSkip, so the new stack shows the reduced count.
        skips.put(p.getUniqueId(), n - 1);
        tell(p, "<yellow>Skipped " + BlockShuffle.nice(target.get(p.getUniqueId())) + ".</yellow> <gray>"
                + (n - 1) + " left.</gray>");
        giveSkip(p);
        next(p);
    }

    @Override
    void interact(PlayerInteractEvent e) {
        // The click is cancelled so using the skip item does nothing else.
        if ((e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK)
                && isSkip(e.getItem())) {
            e.setCancelled(true);
            skip(e.getPlayer());
        }
    }

    @Override
    boolean canDrop(Player p) {
        // Only the main-hand item is checked.
        return !isSkip(p.getInventory().getItemInMainHand());
    }

    /** Keeps the skip item out of other inventories; it can still be moved within your own. */
    @EventHandler
    public void onSkipMove(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p) || !has(p)) {
            return;
        }
        // A CRAFTING top inventory means the player is viewing only their own inventory.
        if (e.getView().getTopInventory().getType() == InventoryType.CRAFTING) {
            return; // moving within your own inventory
        }
        // A number key swaps the clicked slot with that hotbar slot.
        if (isSkip(e.getCurrentItem()) || isSkip(e.getCursor())
                || e.getHotbarButton() >= 0 && isSkip(p.getInventory().getItem(e.getHotbarButton()))) {
            e.setCancelled(true);
        }
    }

    // ---- portals ----------------------------------------------------------

    @EventHandler
    public void onPortal(EntityPortalReadyEvent e) {
        World from = e.getEntity().getWorld();
        if (!inGame(from)) {
            return;
        }
        if (e.getPortalType() == PortalType.NETHER) {
            // Overworld portals lead to the nether and every other game world leads back to the
            // overworld.
            e.setTargetWorld(from.equals(world) ? nether : world);
        } else {
            e.setCancelled(true); // only nether portals link the worlds
        }
    }

    // ---- housekeeping -----------------------------------------------------

    @Override
    void cleanupRound() {
        // Scores and skips stay until the next prepare clears them.
        target.clear();
        nether = null;
    }

    @Override
    void left(Player p) {
        // The score entry is kept, so the player still shows on the sidebar.
        target.remove(p.getUniqueId());
    }

    @Override
    List<String> sidebar() {
        List<String> out = new ArrayList<>();
        out.add("<gray>Time left</gray> <white>" + clock(length - time) + "</white>");
        out.add(" ");
        // Every player who was prepared this round is listed, highest score first, capped at ten
        // rows.
        List<UUID> order = new ArrayList<>(score.keySet());
        order.sort((a, b) -> Integer.compare(score.getOrDefault(b, 0), score.getOrDefault(a, 0)));
        for (UUID u : order.subList(0, Math.min(10, order.size()))) {
            // Players no longer alive are shown in dark grey.
            out.add((alive.contains(u) ? "<white>" : "<dark_gray>") + name(u) + " <yellow>"
                    + score.getOrDefault(u, 0) + "</yellow>");
        }
        return out;
    }

    @Override
    String barText() {
        // Null hides the bar outside a running round.
        return state == State.RUNNING
                ? "<aqua>Item Race</aqua> <gray>·</gray> <white>" + clock(length - time) + "</white>" : null;
    }

    @Override
    float barProgress() {
        // Fraction of time left: 450 seconds into an 1800-second round gives 0.75; a length of 0
        // gives 1 instead of dividing by zero.
        return length <= 0 ? 1f : (float) (length - time) / length;
    }
}
