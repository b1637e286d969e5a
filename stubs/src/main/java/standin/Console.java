// Part of the stand-in for the Paper server (stubs/): the console that plays players' actions from standard input.
package standin;

import io.papermc.paper.event.entity.EntityPortalReadyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.PortalType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;

/**
 * Reads one line at a time - a verb and its words - and plays it on the server: players joining,
 * typing commands, moving, breaking, hitting and clicking, and time passing. Started by
 * {@code mvn -q -B compile exec:java}, on a server in run/.
 */
public final class Console {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    /**
     * Only these three ores drop something other than themselves here. In Minecraft many more
     * blocks drop other items, such as stone giving cobblestone, and the tool used can change or
     * prevent the drop.
     */
    private static final Map<Material, Material> ORE_DROPS = Map.of(Material.IRON_ORE, Material.RAW_IRON,
            Material.GOLD_ORE, Material.RAW_GOLD, Material.COPPER_ORE, Material.RAW_COPPER);

    private final Host host;
    private final Consumer<String> out;

    public Console(Host host, Consumer<String> out) {
        this.host = host;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        Host host = new Host(new File("run"), System.out::println);
        host.start();
        Console console = new Console(host, System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; (l = in.readLine()) != null; ) if (!console.line(l)) break;
        host.stop();
    }

    /** Plays one line; false once it is "stop". A line the console can't use prints why. */
    public boolean line(String line) {
        String l = line.strip();
        if (l.isEmpty() || l.startsWith("#")) return true;
        String[] w = l.split("\\s+");
        try {
            switch (w[0]) {
                case "stop" -> { return false; }
                case "connect" -> host.connect(word(w, 1));
                case "quit" -> host.quit(player(w, 1));
                case "op" -> host.op(word(w, 1));
                case "cmd" -> player(w, 1).performCommand(rest(l, 2).replaceFirst("^/", ""));
                case "console" -> Bukkit.dispatchCommand(host.getConsoleSender(), rest(l, 1).replaceFirst("^/", ""));
                case "tab" -> out.accept("tab: " + String.join(", ", host.complete(player(w, 1), rest(line.stripLeading(), 2).replaceFirst("^/", ""))));
                case "wait" -> {
                    long ticks = Math.round(Double.parseDouble(word(w, 1)) * 20);
                    for (long t = 0; t < ticks; t++) host.tick();
                }
                case "move" -> move(player(w, 1), w);
                case "tp" -> player(w, 1).teleport(new Location(world(w, 2), num(w, 3), num(w, 4), num(w, 5)));
                case "setblock" -> world(w, 1).getBlockAt(inum(w, 2), inum(w, 3), inum(w, 4)).setType(material(w, 5), false);
                case "block" -> block(w);
                case "break" -> breakBlock(player(w, 1), inum(w, 2), inum(w, 3), inum(w, 4));
                case "place" -> place(player(w, 1), inum(w, 2), inum(w, 3), inum(w, 4), material(w, 5));
                case "hold" -> player(w, 1).getInventory().setHeldItemSlot(Math.floorMod(inum(w, 2), 9));
                case "use" -> {
                    Player p = player(w, 1);
                    fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, p.getInventory().getItem(p.getInventory().getHeldItemSlot())));
                }
                case "hit" -> player(w, 2).damage(w.length > 3 ? num(w, 3) : 4, DamageCause.ENTITY_ATTACK, player(w, 1));
                case "shoot" -> shoot(player(w, 1), player(w, 2), word(w, 3));
                case "kill" -> player(w, 1).die();
                case "give" -> player(w, 1).getInventory().addItem(new ItemStack(material(w, 2), w.length > 3 ? inum(w, 3) : 1));
                case "drop" -> drop(player(w, 1));
                case "pickup" -> pickup(player(w, 1));
                case "swap" -> swap(player(w, 1));
                case "click" -> click(player(w, 1), inum(w, 2), w.length > 3 ? w[3] : null);
                case "close" -> player(w, 1).closeInventory();
                case "portal" -> portal(player(w, 1), word(w, 2));
                case "dragon" -> {
                    World world = world(w, 1);
                    EnderDragon d = world.spawn(world.getSpawnLocation(), EnderDragon.class, null);
                    fire(new EntityDeathEvent(d, new ArrayList<>()));
                    d.remove();
                }
                case "party" -> {
                    List<UUID> ids = new ArrayList<>();
                    for (int i = 1; i < w.length; i++) ids.add(player(w, i).getUniqueId());
                    for (int i = 1; i < w.length; i++) player(w, i).setMetadata("shottycore-party", () -> List.copyOf(ids));
                }
                case "look" -> look(player(w, 1));
                default -> out.accept("unknown verb: " + w[0]);
            }
        } catch (IllegalArgumentException e) {
            out.accept(e.getMessage());
        }
        return true;
    }

    // ---- words ----

    private static String word(String[] w, int i) {
        if (i >= w.length) throw new IllegalArgumentException("missing word " + i + " after " + w[0]);
        return w[i];
    }

    /** Everything after the first n words. */
    private static String rest(String line, int n) {
        String[] parts = line.split("\\s+", n + 1);
        if (parts.length <= n) throw new IllegalArgumentException("missing words after " + parts[0]);
        return parts[n];
    }

    private Player player(String[] w, int i) {
        Player p = host.getPlayer(word(w, i));
        if (p == null) throw new IllegalArgumentException("no player " + w[i]);
        return p;
    }

    private World world(String[] w, int i) {
        World x = host.getWorld(word(w, i));
        if (x == null) throw new IllegalArgumentException("no world " + w[i]);
        return x;
    }

    private static Material material(String[] w, int i) {
        try {
            return Material.valueOf(word(w, i).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("no material " + w[i]);
        }
    }

    private static double num(String[] w, int i) {
        try {
            return Double.parseDouble(word(w, i));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + w[i]);
        }
    }

    private static int inum(String[] w, int i) {
        return (int) Math.floor(num(w, i));
    }

    private static <E extends Event> E fire(E e) {
        Bukkit.getPluginManager().callEvent(e);
        return e;
    }

    // ---- actions ----

    /**
     * PlayerMoveEvent, then the move as the event leaves it, unless a handler moved the player itself;
     * far below the world it hurts.
     */
    private void move(Player p, String[] w) {
        Location from = p.getLocation();
        Location to = new Location(p.getWorld(), num(w, 2), num(w, 3), num(w, 4),
                w.length > 6 ? (float) num(w, 5) : from.getYaw(), w.length > 6 ? (float) num(w, 6) : from.getPitch());
        int teleports = p.getTeleports();
        PlayerMoveEvent e = fire(new PlayerMoveEvent(p, from, to));
        if (e.isCancelled() || p.getTeleports() != teleports) return;
        p.teleport(e.getTo());
        if (p.getLocation().getY() < p.getWorld().getMinHeight() - 64) p.damage(4, DamageCause.VOID, null);
    }

    private void breakBlock(Player p, int x, int y, int z) {
        Block b = p.getWorld().getBlockAt(x, y, z);
        Material type = b.getType();
        BlockBreakEvent e = fire(new BlockBreakEvent(b, p));
        if (e.isCancelled()) return;
        b.setType(Material.AIR, false);
        if (!e.isDropItems() || type.isAir() || !type.isItem() || p.getGameMode() == GameMode.CREATIVE) return;
        Item it = new Item(b.getLocation().add(0.5, 0.5, 0.5), new ItemStack(ORE_DROPS.getOrDefault(type, type)));
        List<Item> items = new ArrayList<>(List.of(it));
        if (!fire(new BlockDropItemEvent(b, p, items)).isCancelled()) p.getWorld().getEntities().addAll(items);
    }

    /** The block is set, then put back if the event is cancelled. */
    private void place(Player p, int x, int y, int z, Material m) {
        Block b = p.getWorld().getBlockAt(x, y, z);
        Material old = b.getType();
        b.setType(m, false);
        // In Bukkit the bucket event is fired before the water or lava is placed. Here the fluid
        // is already in the block while handlers run, and it is put back if they cancel.
        Event e = fire(m == Material.WATER || m == Material.LAVA ? new PlayerBucketEmptyEvent(p, b) : new BlockPlaceEvent(b, p));
        if (e.isCancelled()) b.setType(old, false);
    }

    private void shoot(Player p, Player victim, String kind) {
        boolean snowball = kind.equalsIgnoreCase("snowball");
        if (!snowball && !kind.equalsIgnoreCase("arrow")) throw new IllegalArgumentException("shoot a snowball or an arrow, not " + kind);
        Projectile pr = snowball ? new Snowball(p.getEyeLocation(), p) : new Arrow(p.getEyeLocation(), p);
        // The shot uses up one of the shooter's snowballs or arrows, if they have one.
        p.getInventory().removeItem(new ItemStack(snowball ? Material.SNOWBALL : Material.ARROW));
        p.getWorld().getEntities().add(pr);
        if (fire(new ProjectileLaunchEvent(pr)).isCancelled()) {
            pr.remove();
            return;
        }
        fire(new ProjectileHitEvent(pr, victim));
        // Arrow damage is a fixed 6 here, while in Minecraft it grows with the arrow's speed. A
        // snowball doing no damage to a player matches the game.
        victim.damage(snowball ? 0 : 6, DamageCause.PROJECTILE, pr);
        if (pr.isValid()) pr.remove();
    }

    private void drop(Player p) {
        PlayerInventory inv = p.getInventory();
        ItemStack held = inv.getItem(inv.getHeldItemSlot());
        if (held == null) return;
        // The whole held stack is dropped, as Ctrl+Q does in Minecraft, where the plain drop key
        // drops only one item.
        Item it = new Item(p.getLocation(), held.clone());
        if (fire(new PlayerDropItemEvent(p, it)).isCancelled()) return;
        inv.setItem(inv.getHeldItemSlot(), null);
        p.getWorld().getEntities().add(it);
    }

    /** Picks up what lies within 2 blocks, as far as it fits. */
    private void pickup(Player p) {
        for (Entity e : new ArrayList<>(p.getWorld().getEntities())) {
            if (!(e instanceof Item it) || !it.isValid() || it.getLocation().distanceSquared(p.getLocation()) > 4) continue;
            if (fire(new EntityPickupItemEvent(p, it)).isCancelled()) continue;
            Map<Integer, ItemStack> left = p.getInventory().addItem(it.getItemStack());
            if (left.isEmpty()) it.remove(); else it.setItemStack(left.get(0));
        }
    }

    private void swap(Player p) {
        PlayerInventory inv = p.getInventory();
        ItemStack main = inv.getItem(inv.getHeldItemSlot()), off = inv.getItem(PlayerInventory.OFF_HAND);
        if (fire(new PlayerSwapHandItemsEvent(p, off, main)).isCancelled()) return;
        // The swap uses the items read before the event, while Bukkit puts in each hand the item a
        // handler set on the event.
        inv.setItem(inv.getHeldItemSlot(), off);
        inv.setItem(PlayerInventory.OFF_HAND, main);
    }

    /** A click on a raw slot: it swaps with the cursor, with a hotbar slot (KEY 0-8) or the off hand. */
    private void click(Player p, int raw, String key) {
        InventoryView view = p.getOpenInventory();
        if (raw < 0 || raw >= view.getTopInventory().getSize() + 36 + (view.getTopInventory().getSize() == 5 ? 5 : 0))
            throw new IllegalArgumentException("no raw slot " + raw);
        ClickType type = key == null ? ClickType.LEFT : key.equals("offhand") ? ClickType.SWAP_OFFHAND : ClickType.NUMBER_KEY;
        int hotbar = type == ClickType.NUMBER_KEY ? Math.floorMod(Integer.parseInt(key), 9) : -1;
        if (fire(new InventoryClickEvent(view, raw, type, hotbar)).isCancelled()) return;
        Inventory inv = view.getInventory(raw);
        int slot = view.convertSlot(raw);
        ItemStack here = inv.getItem(slot);
        switch (type) {
            case LEFT -> {
                // A left click always swaps the slot and the cursor here. In Minecraft, when both
                // hold the same kind of item, it moves as many of the cursor's items into the slot
                // as fit instead.
                inv.setItem(slot, p.getItemOnCursor());
                p.setItemOnCursor(here);
            }
            case NUMBER_KEY, SWAP_OFFHAND -> {
                int other = type == ClickType.NUMBER_KEY ? hotbar : PlayerInventory.OFF_HAND;
                inv.setItem(slot, p.getInventory().getItem(other));
                p.getInventory().setItem(other, here);
            }
        }
    }

    /** Through a portal to the matching world: X and X_nether, or X and X_the_end. */
    private void portal(Player p, String kind) {
        PortalType type = switch (kind) {
            case "nether" -> PortalType.NETHER;
            case "end" -> PortalType.ENDER;
            default -> throw new IllegalArgumentException("a portal is nether or end, not " + kind);
        };
        String suffix = type == PortalType.NETHER ? "_nether" : "_the_end";
        String name = p.getWorld().getName();
        String base = name.replaceFirst("(_nether|_the_end)$", "");
        World target = host.getWorld(name.endsWith(suffix) ? base : base + suffix);
        EntityPortalReadyEvent e = fire(new EntityPortalReadyEvent(p, target, type));
        // The player lands at the target world's spawn. In Minecraft a nether portal trip scales X
        // and Z by 8 and lands at a portal, and leaving the End sends the player to their respawn
        // point.
        if (!e.isCancelled() && e.getTargetWorld() != null) p.teleport(e.getTargetWorld().getSpawnLocation());
    }

    // ---- what the console shows ----

    private void block(String[] w) {
        World world = world(w, 1);
        int x = inum(w, 2), y = inum(w, 3), z = inum(w, 4);
        if (w.length < 8) {
            Block b = world.getBlockAt(x, y, z);
            out.accept("block " + b + (b.getState() instanceof Container c ? " " + items(c.getInventory()) : ""));
            return;
        }
        int x2 = inum(w, 5), y2 = inum(w, 6), z2 = inum(w, 7);
        for (int bx = Math.min(x, x2); bx <= Math.max(x, x2); bx++)
            for (int by = Math.min(y, y2); by <= Math.max(y, y2); by++)
                for (int bz = Math.min(z, z2); bz <= Math.max(z, z2); bz++)
                    if (!world.typeAt(bx, by, bz).isAir()) out.accept("block " + world.getBlockAt(bx, by, bz));
    }

    private static String items(Inventory inv) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) != null) l.add(i + ": " + inv.getItem(i));
        return "[" + String.join(", ", l) + "]";
    }

    private void look(Player p) {
        Location l = p.getLocation();
        out.accept("look " + p.getName() + ": " + l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ()
                + ", " + p.getGameMode() + ", health " + p.getHealth() + ", food " + p.getFoodLevel()
                + ", slot " + p.getInventory().getHeldItemSlot() + (p.isGlowing() ? ", glowing" : "")
                + (p.isFlying() ? ", flying" : ""));
        out.accept("  inventory " + items(p.getInventory()));
        out.accept("  effects " + p.getActivePotionEffects());
        Inventory top = p.getOpenInventory().getTopInventory();
        out.accept("  view " + top.getType() + " " + items(top));
        Objective side = p.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (side != null) {
            out.accept("  sidebar " + PLAIN.serialize(side.displayName()));
            for (Score s : side.lines()) out.accept("  | " + (s.customName() != null ? PLAIN.serialize(s.customName()) : s.getEntry()));
        }
        for (BossBar b : p.getBossBars()) out.accept("  bossbar " + PLAIN.serialize(b.name()) + " (" + b.progress() + ")");
        out.accept("  actionbar " + PLAIN.serialize(p.getActionBar()));
    }
}
