// Stand-in for the Core's PlatformCompatInterface (core.compat().platform()): the Paper/Adventure bridge.
package Vystorm.vystorm_core.compat;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public interface PlatformCompatInterface {
    void sendMessage(CommandSender to, Component message);

    void sendActionBar(Player to, Component message);

    /** A player this server has seen, by name (any case); null when unknown. No lookup elsewhere. */
    OfflinePlayer getOfflinePlayerIfCached(String name);

    Inventory createInventory(InventoryHolder holder, int size, Component title);

    void editMeta(ItemStack item, Consumer<? super ItemMeta> edit);

    void displayName(ItemMeta meta, Component name);

    void lore(ItemMeta meta, List<Component> lines);
}
