package tech.quavonex.games;

import io.papermc.paper.event.entity.EntityPortalReadyEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.PortalType;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Bingo. Teams (one per party) share a 5×5 card of items; items on the card are taken from a player's
 * inventory and marked for their team. A full line (or the whole card, in "full" mode) wins; when time
 * runs out the teams with the most marks win.
 */
final class Bingo extends Game {

    /** Squares per row and column. */
    private static final int SIZE = 5;

    /** Team names and MiniMessage colors, handed out in order; past the end they repeat with a number. */
    private static final String[][] COLORS = {
        {"Red", "red"}, {"Blue", "blue"}, {"Green", "green"}, {"Yellow", "yellow"},
        {"Purple", "dark_purple"}, {"Orange", "gold"}, {"Aqua", "aqua"}, {"Pink", "light_purple"},
        {"Lime", "#7cfc00"}, {"White", "white"}, {"Gray", "gray"}, {"Navy", "dark_blue"},
        {"Teal", "dark_aqua"}, {"Crimson", "dark_red"}, {"Olive", "dark_green"}, {"Brown", "#8b5a2b"}
    };

    /** A team's members and its marks on the shared card. */
    static final class Team {
        final String name;
        /** MiniMessage color name, used in chat. */
        final String color;
        final Set<UUID> members = new LinkedHashSet<>();
        /**
         * A square's index is row * SIZE + column.
         */
        final boolean[] marked = new boolean[SIZE * SIZE];

        Team(String name, String color) { this.name = name; this.color = color; }

        String shown() { return "<" + color + ">" + name + "</" + color + ">"; }

        int count() {
            int n = 0;
            for (boolean marked : marked) if (marked) n++;
            return n;
        }
    }

    private final NamespacedKey cardKey;

    private final List<Material> card = new ArrayList<>();
    private final List<Team> teams = new ArrayList<>();
    private final Map<UUID, Team> teamOf = new HashMap<>();
    private List<Team> won;
    private World nether;
    /** Center of the play area; teams start around it. */
    private Location spawn;
    private int length;
    /** True = cover the whole card. */
    private boolean full;

    Bingo(QuavonexGames plugin, String instance) {
        super(plugin, "bingo", instance);
        cardKey = new NamespacedKey(plugin, "bingo_card");
    }

    @Override List<String> worldNames() { return List.of(w("bingo_game"), w("bingo_game", "_nether")); }

    @Override World makeWorld() {
        // Overworld and nether share one seed.
        long seed = random.nextLong();
        World w = Worlds.fresh(plugin, w("bingo_game"), World.Environment.NORMAL, seed);
        nether = Worlds.fresh(plugin, w("bingo_game", "_nether"), World.Environment.NETHER, seed);
        for (World x : List.of(w, nether)) Worlds.rules(x, true, true);
        spawn = Worlds.near(w, 0, 0, random);
        w.setSpawnLocation(spawn);
        w.getWorldBorder().setCenter(spawn);
        // The border size is the full width, so the radius is doubled. The default of 2000 gives a
        // border 4000 blocks across.
        w.getWorldBorder().setSize(cfg().getInt("border-radius", 2000) * 2.0);
        w.setTime(1000);
        return w;
    }

    // ── Card ─────────────────────────────────────────────────────────────

    /** Lay out the 25 items: the counts from config come out of the easy and medium pools, the rest hard. */
    private void dealCard() {
        card.clear();
        Set<Material> used = new HashSet<>();
        int[] want = {cfg().getInt("easy", 9), cfg().getInt("medium", 11), 0};
        // Hard gets whatever is left of the 25. With the defaults of 9 and 11 that is 5. If easy
        // plus medium exceeds 25 this goes negative, and the hard pool then adds nothing.
        want[2] = SIZE * SIZE - want[0] - want[1];
        List<List<Material>> pools = List.of(ItemRace.EASY, ItemRace.MEDIUM, ItemRace.HARD);
        for (int p = 0; p < 3; p++) {
            List<Material> pool = new ArrayList<>(pools.get(p));
            Collections.shuffle(pool, random);
            for (Material m : pool) {
                // The quota is checked before each pick, so a pool with a zero or negative count
                // contributes nothing, and no pick goes past the 25 squares.
                if (want[p] <= 0 || card.size() >= SIZE * SIZE) break;
                // The shared set keeps an item that appears in more than one pool from being dealt
                // twice.
                if (used.add(m)) { card.add(m); want[p]--; }
            }
        }
        // Top up with medium items if the pools ran short.
        while (card.size() < SIZE * SIZE) {
            Material m = ItemRace.MEDIUM.get(random.nextInt(ItemRace.MEDIUM.size()));
            if (used.add(m)) card.add(m);
        }
        // Without this shuffle the easy items would fill the first squares and the hard ones the
        // last.
        Collections.shuffle(card, random);
    }

    // ── Game flow ────────────────────────────────────────────────────────

    @Override void prepare(List<Player> in) {
        teams.clear();
        teamOf.clear();
        won = null;
        dealCard();
        // Any mode other than "full", in any letter case, plays for a line.
        full = "full".equalsIgnoreCase(cfg().getString("mode", "line"));
        length = cfg().getInt("minutes", 30) * 60;

        // Each party present forms one team.
        for (Player p : in) {
            // Someone already placed with an earlier player's party is not put on a second team.
            if (teamOf.containsKey(p.getUniqueId())) continue;
            List<Player> members = new ArrayList<>();
            for (Player m : partyHere(p))
                if (!teamOf.containsKey(m.getUniqueId())) members.add(m);
            String[] c = COLORS[teams.size() % COLORS.length];
            // Names repeat with a number once the 16 colors run out. Team index 16 is "Red 2" and
            // index 33 is "Blue 3".
            Team t = new Team(teams.size() < COLORS.length ? c[0] : c[0] + " " + (teams.size() / COLORS.length + 1), c[1]);
            teams.add(t);
            for (Player m : members) { t.members.add(m.getUniqueId()); teamOf.put(m.getUniqueId(), t); }
        }

        // Teams start spread evenly on a circle around the spawn point.
        for (int i = 0; i < teams.size(); i++) {
            // Teams are spaced evenly on a 6-block circle. Four teams sit at 0, 90, 180 and 270
            // degrees.
            double a = 2 * Math.PI * i / teams.size();
            Location at = Worlds.near(world, spawn.getX() + Math.cos(a) * 6, spawn.getZ() + Math.sin(a) * 6, random);
            for (UUID u : teams.get(i).members) {
                Player p = Bukkit.getPlayer(u);
                if (p == null) continue;
                place(p, at);
                reset(p, GameMode.SURVIVAL);
                // The card goes in slot 8, the last hotbar slot.
                p.getInventory().setItem(8, cardItem());
                tell(p, "<gray>You're on team</gray> " + teams.get(i).shown()
                        + (teams.get(i).members.size() > 1 ? " <gray>with your party</gray>" : "") + "<gray>.</gray>");
            }
        }
    }

    @Override void begin() {
        tellAll("<gray>Get the items on your card - right-click the card to see it.</gray> <white>"
                + (full ? "Fill the whole card" : "A full row, column or diagonal") + "</white> "
                + "<gray>wins; otherwise most marks in " + clock(length) + ".</gray>");
    }

    // ── The card, in your inventory ──────────────────────────────────────

    private ItemStack cardItem() {
        ItemStack it = new ItemStack(Material.PAPER);
        it.editMeta(m -> {
            m.displayName(MM.deserialize("<!italic><yellow>Bingo card</yellow> <gray>(right-click)</gray>"));
            // Only the key's presence is checked; the stored byte value is never read.
            m.getPersistentDataContainer().set(cardKey, PersistentDataType.BYTE, (byte) 1);
        });
        return it;
    }

    private boolean isCard(ItemStack it) {
        return it != null && it.getType() == Material.PAPER && it.hasItemMeta()
                && it.getItemMeta().getPersistentDataContainer().has(cardKey);
    }

    @Override void tick() {
        for (Player p : alivePlayers()) {
            Team t = teamOf.get(p.getUniqueId());
            if (t == null) continue;
            // Items on the card are taken from the player's inventory and marked for the team.
            for (int i = 0; i < SIZE * SIZE; i++) {
                // Checking the mark first means nothing is taken for a square the team already
                // has. A player can mark several squares in one tick.
                if (t.marked[i] || !take(p, card.get(i))) continue;
                t.marked[i] = true;
                // The item name is sent as a translation key, so each client shows it in its own
                // language.
                Component msg = plugin.prefix(display()).append(MM.deserialize(
                        t.shown() + " <gray>got</gray> "))
                        .append(Component.translatable(card.get(i).translationKey()).color(NamedTextColor.WHITE))
                        .append(MM.deserialize(" <gray>(" + t.count() + "/" + SIZE * SIZE + ")</gray>"));
                for (Player o : online()) o.sendMessage(msg);
                for (UUID u : t.members) {
                    Player m = Bukkit.getPlayer(u);
                    if (m != null) m.playSound(m, Sound.ENTITY_PLAYER_LEVELUP, 1, 1.6f);
                }
                // On a win, both loops stop, so later players are not processed this tick.
                if (done(t)) { won = List.of(t); break; }
            }
            if (won != null) break;
            // Keep it on you - it's your view of the whole board.
            if (!isCardIn(p)) p.getInventory().addItem(cardItem());
            p.sendActionBar(MM.deserialize(t.shown() + " <gray>· " + t.count() + "/" + SIZE * SIZE
                    + " · " + clock(length - time) + "</gray>"));
        }
        refreshViews();
        // A win by line or full card skips the timeout tally, because won is already set.
        if (won == null && time >= length) {
            int best = 0;
            for (Team t : teams) best = Math.max(best, t.count());
            List<Team> top = new ArrayList<>();
            // If nobody marked anything, won becomes an empty list. The game still ends, with no
            // winners.
            if (best > 0) for (Team t : teams) if (t.count() == best) top.add(t);
            won = top;
            tellAll("<gold>Time is up!</gold>");
        }
        int left = length - time;
        // Warnings fire only when the remaining time is exactly 300 or 60: "5 minutes" and "1
        // minute".
        if (left == 300 || left == 60) titleAll("", "<gold>" + (left / 60) + " minute" + (left == 60 ? "" : "s") + " left!</gold>", Sound.BLOCK_NOTE_BLOCK_HAT);
    }

    /** Take one of a material. Returns whether it was there. */
    private boolean take(Player p, Material m) {
        ItemStack[] c = p.getInventory().getContents();
        for (int i = 0; i < c.length; i++) {
            ItemStack it = c[i];
            // A paper card is never consumed, even when paper is on the card.
            if (it == null || it.getType() != m || isCard(it)) continue;
            if (it.getAmount() > 1) it.setAmount(it.getAmount() - 1);
            else p.getInventory().setItem(i, null);
            return true;
        }
        return false;
    }

    private boolean isCardIn(Player p) {
        for (ItemStack it : p.getInventory().getContents()) if (isCard(it)) return true;
        return false;
    }

    private boolean done(Team t) {
        if (full) return t.count() == SIZE * SIZE;
        for (int i = 0; i < SIZE; i++) {
            boolean row = true, col = true;
            for (int j = 0; j < SIZE; j++) {
                // Square index is row * SIZE + column, so swapping i and j walks column i instead
                // of row i.
                row &= t.marked[i * SIZE + j];
                col &= t.marked[j * SIZE + i];
            }
            if (row || col) return true;
        }
        boolean d1 = true, d2 = true;
        // The main diagonal is squares 0, 6, 12, 18 and 24. The other diagonal steps by SIZE - 1
        // from SIZE - 1, giving 4, 8, 12, 16 and 20.
        for (int i = 0; i < SIZE; i++) { d1 &= t.marked[i * (SIZE + 1)]; d2 &= t.marked[i * (SIZE - 1) + SIZE - 1]; }
        return d1 || d2;
    }

    /**
     * The game also ends once nobody is left alive.
     */
    @Override boolean over() { return won != null || alive.isEmpty(); }

    @Override Collection<UUID> winners() {
        List<UUID> out = new ArrayList<>();
        // Only members still in the game are credited.
        if (won != null) for (Team t : won) for (UUID u : t.members) if (players.containsKey(u)) out.add(u);
        return out;
    }

    // ── The card GUI ─────────────────────────────────────────────────────

    /** Holder of an open card view; marks the inventory as this game's card. */
    private final class Card implements InventoryHolder {
        final Inventory inv;
        /** Whose card this is - it shows their team's marks over everyone else's. */
        final UUID viewer;
        /**
         * 54 slots is six rows: five for the card and one for the standings.
         */
        Card(UUID viewer) { this.viewer = viewer; inv = Bukkit.createInventory(this, 54, MM.deserialize("<dark_gray>Bingo card</dark_gray>")); }
        @Override public Inventory getInventory() { return inv; }
        Bingo game() { return Bingo.this; }
    }

    private void open(Player p) {
        Card c = new Card(p.getUniqueId());
        fill(c);
        p.openInventory(c.inv);
    }

    /** Render one player's card. Highlight your team's marks, show other parties' under them. */
    private void fill(Card c) {
        Team mine = teamOf.get(c.viewer);
        for (int i = 0; i < SIZE * SIZE; i++) {
            Material m = card.get(i);
            // Materials with no item form are shown as a barrier.
            ItemStack it = new ItemStack(m.isItem() ? m : Material.BARRIER);
            List<Component> lore = new ArrayList<>();
            boolean ours = mine != null && mine.marked[i];
            lore.add(MM.deserialize(ours ? "<!italic><green>✔ Your team has it</green>" : "<!italic><gray>Not yet</gray>"));
            List<String> others = new ArrayList<>();
            for (Team t : teams) if (t != mine && t.marked[i]) others.add(t.shown());
            if (!others.isEmpty()) lore.add(MM.deserialize("<!italic><gray>Also:</gray> " + String.join("<gray>,</gray> ", others)));
            it.editMeta(meta -> {
                meta.lore(lore);
                // The hidden enchantment only adds the glint that marks your team's squares.
                if (ours) { meta.addEnchant(Enchantment.UNBREAKING, 1, true); meta.addItemFlags(ItemFlag.HIDE_ENCHANTS); }
            });
            // Squares fill columns 2 to 6 of the first five rows of the 9-wide chest. For example,
            // square 7 (row 1, column 2) lands in slot 1*9 + 2 + 2 = 13.
            c.inv.setItem((i / SIZE) * 9 + 2 + i % SIZE, it);
        }
        // Standings, on the card - leaderboard and goal in one place.
        ItemStack info = new ItemStack(Material.MAP);
        info.editMeta(meta -> {
            meta.displayName(MM.deserialize("<!italic><yellow>" + (full ? "Fill the whole card" : "A row, column or diagonal wins") + "</yellow>"));
            List<Component> lore = new ArrayList<>();
            // Sorted by marks, highest first, and capped at 8 lines.
            for (Team t : teams.stream().sorted((a, b) -> b.count() - a.count()).limit(8).toList())
                lore.add(MM.deserialize("<!italic>" + t.shown() + " <gray>" + t.count() + "/" + SIZE * SIZE + "</gray>"));
            lore.add(MM.deserialize("<!italic><gray>Time left " + clock(length - time) + "</gray>"));
            meta.lore(lore);
        });
        // Slot 49 is the middle of the bottom row (5 * 9 + 4).
        c.inv.setItem(49, info);
    }

    /** Keep open cards in step with marks taken since the card was opened. */
    private void refreshViews() {
        // Runs every tick so open cards update live. The game() check keeps other Bingo instances'
        // cards out.
        for (Player p : online())
            if (p.getOpenInventory().getTopInventory().getHolder() instanceof Card c && c.game() == this) fill(c);
    }

    // ── Hooks ────────────────────────────────────────────────────────────

    @Override void interact(PlayerInteractEvent e) {
        if (e.getAction() != Action.PHYSICAL && isCard(e.getItem())) {
            e.setCancelled(true);
            // Before a card is dealt there is nothing to show.
            if (card.size() == SIZE * SIZE) open(e.getPlayer());
        }
    }

    @EventHandler
    public void onCardClick(InventoryClickEvent e) {
        // Every click in an open card view is cancelled, so nothing can be taken from it.
        if (e.getView().getTopInventory().getHolder() instanceof Card c && c.game() == this) { e.setCancelled(true); return; }
        // With another inventory open, players in the game can't move the card.
        if (e.getWhoClicked() instanceof Player p && has(p)
                && e.getView().getTopInventory().getType() != InventoryType.CRAFTING
                && (isCard(e.getCurrentItem()) || isCard(e.getCursor()))) e.setCancelled(true);
    }

    @EventHandler
    public void onCardDrag(InventoryDragEvent e) {
        if (e.getView().getTopInventory().getHolder() instanceof Card c && c.game() == this) e.setCancelled(true);
    }

    /** The card held in the main hand can't be dropped. */
    @Override boolean canDrop(Player p) { return !isCard(p.getInventory().getItemInMainHand()); }

    @Override boolean hunger() { return true; }

    @Override boolean build(Player p, Block b, boolean place) { return true; }

    @Override void damage(EntityDamageEvent e, Player victim) {
        // No PvP, direct or by projectile.
        if (e instanceof EntityDamageByEntityEvent d &&
                (d.getDamager() instanceof Player
                        || (d.getDamager() instanceof Projectile pr && pr.getShooter() instanceof Player)))
            e.setCancelled(true);
    }

    @Override void died(Player p, PlayerDeathEvent e) {
        // Drops are cleared too, so kept items don't also fall to the ground.
        e.setKeepInventory(true); e.getDrops().clear();
        e.setKeepLevel(true); e.setDroppedExp(0);
    }

    @Override Location respawn(Player p) {
        // A respawn point in the game's worlds is used; otherwise near the spawn.
        Location bed = p.getRespawnLocation();
        // A respawn point outside this game's worlds is ignored.
        if (bed != null && inGame(bed.getWorld())) return bed;
        return Worlds.near(world, spawn.getX(), spawn.getZ(), random);
    }

    @Override Location watchSpot() { return spawn == null ? null : spawn.clone().add(0, 15, 0); }

    /** Nether portals link the game's overworld and nether; other portals are blocked. */
    @EventHandler
    public void onPortal(EntityPortalReadyEvent e) {
        World from = e.getEntity().getWorld();
        if (!inGame(from)) return;
        if (e.getPortalType() == PortalType.NETHER) {
            // Overworld portals lead to the game's nether, and nether portals lead back to the
            // overworld.
            e.setTargetWorld(from.equals(world) ? nether : world);
        } else e.setCancelled(true);
    }

    @Override void left(Player p) {
        // The team itself stays in the list. The sidebar skips teams with no members, but the
        // card's standings do not.
        Team t = teamOf.remove(p.getUniqueId());
        if (t != null) t.members.remove(p.getUniqueId());
    }

    @Override void cleanupRound() { nether = null; }

    @Override List<String> sidebar() {
        List<String> out = new ArrayList<>();
        out.add("<gray>Time left</gray> <white>" + clock(length - time) + "</white>");
        out.add("<gray>Goal</gray> <white>" + (full ? "full card" : "a line") + "</white>");
        out.add(" ");
        List<Team> order = new ArrayList<>(teams);
        order.removeIf(t -> t.members.isEmpty());
        order.sort((a, b) -> b.count() - a.count());
        // At most 9 teams are listed.
        for (Team t : order.subList(0, Math.min(9, order.size())))
            out.add(t.shown() + " <white>" + t.count() + "</white><gray>/" + SIZE * SIZE + "</gray>");
        return out;
    }

    @Override String barText() {
        return state == State.RUNNING
                ? "<yellow>Bingo</yellow> <gray>·</gray> <white>" + clock(length - time) + "</white>" : null;
    }

    /**
     * A zero or negative length shows a full bar instead of dividing by zero.
     */
    @Override float barProgress() { return length <= 0 ? 1f : (float) (length - time) / length; }
}
