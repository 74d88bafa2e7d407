// Stand-in server: an inventory in memory (chests made by Bukkit.createInventory, block inventories, players').
package host;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds stacks in an array whose size is fixed at creation, with empty slots as null; OfPlayer
 * maps equipment slots onto a 41-slot array.
 */
public class HostInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final Location location;
    private final ItemStack[] items;

    public HostInventory(InventoryHolder holder, int size, Component title) {
        this(holder, size, title, null);
    }

    /** An inventory of a block (hopper, chest...) at a location. */
    public HostInventory(InventoryHolder holder, int size, Component title, Location location) {
        this.holder = holder;
        this.title = title == null ? Component.empty() : title;
        this.location = location;
        this.items = new ItemStack[size];
    }

    public String titleText() {
        return plain(title);
    }

    @Override public ItemStack getItem(int slot) { return items[slot]; }

    @Override
    public void setItem(int slot, ItemStack item) {
        // The stack is kept as given, not copied, so later changes to the caller's stack show in
        // the slot; Bukkit's server copies the stack on setItem.
        items[slot] = item == null || item.getType() == null || item.getType().isAir() ? null : item;
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    @Override public InventoryHolder getHolder() { return holder; }
    @Override public Location getLocation() { return location == null ? null : location.clone(); }

    /** One line per filled slot: {@code   <slot>: <MATERIAL> "<name>" | <lore line> | ...}. */
    public List<String> lines() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) out.add("  " + i + ": " + describe(items[i]));
        }
        return out;
    }

    /** {@code <MATERIAL> "<name>" | <lore line> | ...} (the name part only when the item has one). */
    public static String describe(ItemStack item) {
        StringBuilder s = new StringBuilder(item.getType().name());
        if (item.getAmount() != 1) s.append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.displayName() != null) s.append(" \"").append(plain(meta.displayName())).append('"');
        if (meta != null && meta.lore() != null) for (Component l : meta.lore()) s.append(" | ").append(plain(l));
        return s.toString();
    }

    static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** A player's inventory: 36 main slots, armour at 36-39 (feet to head), off hand at 40; the hand is slot 0. */
    public static class OfPlayer extends HostInventory implements PlayerInventory {
        public OfPlayer(InventoryHolder player) {
            super(player, 41, Component.text("Inventory"));
        }

        private static int slot(EquipmentSlot s) {
            return switch (s) {
                // The main hand is fixed at slot 0, unlike a real player inventory, where it is
                // whichever hotbar slot from 0 to 8 is held.
                case HAND -> 0;
                case OFF_HAND -> 40;
                case FEET -> 36;
                case LEGS -> 37;
                case CHEST -> 38;
                case HEAD -> 39;
                case BODY -> throw new IllegalArgumentException("Players have no body slot");
            };
        }

        /** AIR when the slot is empty. */
        @Override
        public ItemStack getItem(EquipmentSlot s) {
            ItemStack i = getItem(slot(s));
            return i == null ? new ItemStack(Material.AIR, 0) : i;
        }

        @Override public void setItem(EquipmentSlot s, ItemStack item) { setItem(slot(s), item); }
        @Override public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
        @Override public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
    }
}
