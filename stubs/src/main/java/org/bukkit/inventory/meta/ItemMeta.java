// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/** An item's name, lore, unbreakable flag, enchantments, flags and persistent data. */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private boolean unbreakable;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer data = new PersistentDataContainer();

    /** A new, empty meta of the kind the material takes. */
    public static ItemMeta of(Material m) {
        // Only player heads and compasses get their own meta kind here, while Paper gives many
        // more materials one, such as potions and written books.
        return m == Material.PLAYER_HEAD ? new SkullMeta() : m == Material.COMPASS ? new CompassMeta() : new ItemMeta();
    }

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public List<Component> lore() { return lore; }
    public void lore(List<? extends Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
    public void setUnbreakable(boolean u) { unbreakable = u; }

    public boolean addEnchant(Enchantment e, int level, boolean ignoreLimits) {
        // ignoreLimits is ignored, so any level is stored. In Bukkit a level outside the
        // enchantment's limits is refused with false unless ignoreLimits is true.
        return !Objects.equals(enchants.put(e, level), level);
    }

    public void addItemFlags(ItemFlag... f) { flags.addAll(List.of(f)); }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.enchants = new LinkedHashMap<>(enchants);
            c.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            c.data = data.copy();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.unbreakable == unbreakable && m.enchants.equals(enchants)
                && m.flags.equals(flags) && m.data.equals(data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, enchants, data); }

    @Override
    public String toString() {
        return (displayName == null ? "" : "\"" + PlainTextComponentSerializer.plainText().serialize(displayName) + "\"")
                + (enchants.isEmpty() ? "" : " " + enchants) + (data.equals(new PersistentDataContainer()) ? "" : " " + data);
    }
}
