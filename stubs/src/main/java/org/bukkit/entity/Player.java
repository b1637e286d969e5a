// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A connected player: place, game mode, health, food, inventory, effects, scoreboard and what
 * they were last shown. Damage and death go through the events the plugin listens to.
 */
public class Player extends Entity implements CommandSender {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final String name;
    private final Consumer<String> out;
    private boolean online = true, op, dead, allowFlight, flying;
    private GameMode mode = GameMode.SURVIVAL;
    private final AttributeInstance maxHealth = new AttributeInstance(20);
    private double health = 20;
    private int food = 20, level, fireTicks;
    private float saturation = 5, exp, fallDistance;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory crafting = new Inventory(null, 5, InventoryType.CRAFTING);
    private InventoryView view;
    private ItemStack cursor;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private final Set<BossBar> bars = new LinkedHashSet<>();
    private Component actionBar = Component.empty();
    private Player killer;
    private int teleports;

    /** Connects at the given place; everything the player is told goes to out. */
    public Player(String name, UUID id, Location at, Consumer<String> out) {
        super(id, at);
        this.name = name;
        this.out = out;
    }

    public String getName() { return name; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean v) { online = v; }
    public void setOp(boolean v) { op = v; }

    /** Operators have every permission, other players none. */
    @Override
    public boolean hasPermission(String permission) { return op; }

    public boolean performCommand(String line) {
        return Bukkit.dispatchCommand(this, line);
    }

    // ---- what the player is shown ----

    @Override
    public void sendMessage(Component message) {
        out.accept("[" + name + "] " + PLAIN.serialize(message));
    }

    @Override
    public void showTitle(Title title) {
        out.accept("[" + name + "] title: " + PLAIN.serialize(title.title()) + " | " + PLAIN.serialize(title.subtitle()));
    }

    @Override
    public void sendActionBar(Component message) { actionBar = message; }
    public Component getActionBar() { return actionBar; }

    @Override
    public void showBossBar(BossBar bar) { bars.add(bar); }
    @Override
    public void hideBossBar(BossBar bar) { bars.remove(bar); }
    public Set<BossBar> getBossBars() { return bars; }

    public void playSound(Entity at, Sound sound, float volume, float pitch) {}

    // ---- state ----

    public GameMode getGameMode() { return mode; }
    public void setGameMode(GameMode m) { mode = m; }
    public double getHealth() { return health; }
    public void setHealth(double h) { health = h; }
    public AttributeInstance getAttribute(Attribute a) { return a == Attribute.MAX_HEALTH ? maxHealth : null; }
    public int getFoodLevel() { return food; }
    public void setFoodLevel(int f) { food = f; }
    public void setSaturation(float s) { saturation = s; }
    public void setExp(float e) { exp = e; }
    public void setLevel(int l) { level = l; }
    public void setFireTicks(int t) { fireTicks = t; }
    public void setFallDistance(float d) { fallDistance = d; }
    public void setAllowFlight(boolean f) { allowFlight = f; if (!f) flying = false; }
    /** Flying needs flight to be allowed. */
    public void setFlying(boolean f) { flying = f && allowFlight; }
    public boolean isFlying() { return flying; }
    public boolean isDead() { return dead; }
    public Player getKiller() { return killer; }
    public Location getRespawnLocation() { return null; }

    public PlayerInventory getInventory() { return inventory; }
    public ItemStack getItemOnCursor() { return cursor; }
    public void setItemOnCursor(ItemStack it) { cursor = it; }

    public InventoryView openInventory(Inventory top) {
        view = new InventoryView(top, inventory, this);
        return view;
    }

    /** With nothing open, the view of the player's own inventory and crafting grid. */
    public InventoryView getOpenInventory() {
        return view != null ? view : new InventoryView(crafting, inventory, this);
    }

    public void closeInventory() { view = null; }

    public Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(Scoreboard s) { scoreboard = s; }

    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    public void setMetadata(String key, MetadataValue value) {
        metadata.put(key, List.of(value));
    }

    // ---- effects ----

    public boolean addPotionEffect(PotionEffect e) {
        effects.put(e.getType(), e);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    /** One server tick: effects run down and end. */
    public void tick() {
        effects.replaceAll((t, e) -> e.withDuration(e.getDuration() - 1));
        effects.values().removeIf(e -> e.getDuration() <= 0);
    }

    // ---- moving ----

    public Location getEyeLocation() { return location.clone().add(0, 1.62, 0); }

    /** Moves at once; a change of world fires PlayerChangedWorldEvent. */
    public boolean teleport(Location to) {
        teleports++;
        World from = getWorld();
        location = to.clone();
        to.getWorld().getChunkAt(to.getBlockX() >> 4, to.getBlockZ() >> 4);
        if (from != to.getWorld()) Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    /** How many times the player was teleported, so a move can tell whether a handler moved them. */
    public int getTeleports() { return teleports; }

    /** Same world and no solid block on the straight line between the eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != getWorld()) return false;
        Location a = getEyeLocation();
        Location b = other instanceof Player p ? p.getEyeLocation() : other.getLocation();
        double d = Math.sqrt(a.distanceSquared(b));
        for (double t = 0.1; t < d; t += 0.1) {
            double f = t / d;
            Location at = new Location(getWorld(), a.getX() + (b.getX() - a.getX()) * f,
                    a.getY() + (b.getY() - a.getY()) * f, a.getZ() + (b.getZ() - a.getZ()) * f);
            if (at.getBlock().getType().isSolid()) return false;
        }
        return true;
    }

    // ---- damage and death ----

    /**
     * Fires the damage event (by an entity when one is given); unless it is cancelled, health drops by
     * its final damage, and at 0 the player dies.
     */
    public void damage(double amount, EntityDamageEvent.DamageCause cause, Entity by) {
        EntityDamageEvent e = by == null ? new EntityDamageEvent(this, cause, amount)
                : new EntityDamageByEntityEvent(by, this, cause, amount);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        // Whoever dealt this blow, directly or by a projectile, is the killer if it is the last one.
        Entity source = by instanceof Projectile pr ? pr.getShooter() : by;
        killer = source instanceof Player p ? p : null;
        health = Math.max(0, health - e.getFinalDamage());
        if (health <= 0) die();
    }

    /** Dies: the death event, the drops unless the inventory is kept, then an immediate respawn. */
    public void die() {
        health = 0;
        dead = true;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack it : inventory.getContents()) if (it != null) drops.add(it.clone());
        Boolean keep = getWorld().getGameRuleValue(GameRules.KEEP_INVENTORY);
        PlayerDeathEvent e = new PlayerDeathEvent(this, drops, Component.text(name + " died"), keep != null && keep);
        Bukkit.getPluginManager().callEvent(e);
        if (e.deathMessage() != null) out.accept("[console] " + PLAIN.serialize(e.deathMessage()));
        if (!e.getKeepInventory()) {
            inventory.clear();
            for (ItemStack it : e.getDrops()) getWorld().dropItem(getLocation(), it);
        }
        PlayerRespawnEvent r = new PlayerRespawnEvent(this, Bukkit.getWorlds().getFirst().getSpawnLocation());
        Bukkit.getPluginManager().callEvent(r);
        dead = false;
        health = maxHealth.getValue();
        food = 20;
        fireTicks = 0;
        killer = null;
        teleport(r.getRespawnLocation());
    }

    @Override
    public String toString() { return name; }
}
