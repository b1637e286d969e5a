// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.inventory;

import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/** An amount of a material with its meta. Two stacks are similar when material and meta are equal. */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
        this.meta = ItemMeta.of(type);
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    /** A copy of the meta. */
    public ItemMeta getItemMeta() { return meta.clone(); }

    public boolean hasItemMeta() { return !meta.equals(ItemMeta.of(type)); }

    public boolean editMeta(Consumer<? super ItemMeta> edit) {
        edit.accept(meta);
        return true;
    }

    /** Runs only when the meta is of that class. */
    public <M extends ItemMeta> boolean editMeta(Class<M> kind, Consumer<? super M> edit) {
        if (!kind.isInstance(meta)) return false;
        edit.accept(kind.cast(meta));
        return true;
    }

    public void addUnsafeEnchantment(Enchantment e, int level) {
        meta.addEnchant(e, level, true);
    }

    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && o.meta.equals(meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta.clone();
        return c;
    }

    public ItemStack asOne() {
        ItemStack c = clone();
        c.amount = 1;
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && isSimilar(s) && s.amount == amount;
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, meta); }

    @Override
    public String toString() {
        return type + " x" + amount + (hasItemMeta() ? " " + meta : "");
    }
}
