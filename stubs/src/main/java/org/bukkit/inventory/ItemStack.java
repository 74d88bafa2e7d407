// Stand-in for Paper's org.bukkit.inventory.ItemStack: a material, an amount and item meta (name, lore).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * ItemStack does not override equals here, so two stacks compare by identity; Bukkit's ItemStack
 * compares type, amount and meta.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private Meta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of the meta (null for air); changes count only after setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type == null || type.isAir()) return null;
        return meta == null ? new Meta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Meta is always accepted here, while Bukkit returns false when the meta does not apply to
        // the item's material.
        meta = itemMeta == null ? null : ((Meta) itemMeta).clone();
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> edit) {
        ItemMeta m = getItemMeta();
        if (m == null) return false;
        edit.accept(m);
        return setItemMeta(m);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    /** The meta of every item. */
    private static final class Meta implements ItemMeta {
        private Component name;
        private List<Component> lore;

        @Override public Component displayName() { return name; }
        @Override public void displayName(Component name) { this.name = name; }
        @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void lore(List<? extends Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

        boolean isEmpty() {
            return name == null && lore == null;
        }

        @Override
        public Meta clone() {
            Meta copy = new Meta();
            copy.name = name;
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        }

        @Override
        public String toString() {
            return "name=" + name + ", lore=" + lore;
        }
    }
}
