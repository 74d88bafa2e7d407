// Stand-in for the Core's compat service (core.compat()): on Paper each call goes straight to the server.
package Vystorm.vystorm_core.compat;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class CompatService {

    private final PlatformCompatInterface platform = new PlatformCompatInterface() {
        @Override
        public void sendMessage(CommandSender to, Component message) {
            to.sendMessage(message);
        }

        @Override
        public void sendActionBar(Player to, Component message) {
            to.sendActionBar(message);
        }

        @Override
        public OfflinePlayer getOfflinePlayerIfCached(String name) {
            return name == null ? null : Bukkit.getOfflinePlayerIfCached(name);
        }

        @Override
        public Inventory createInventory(InventoryHolder holder, int size, Component title) {
            return Bukkit.createInventory(holder, size, title);
        }

        @Override
        public void editMeta(ItemStack item, Consumer<? super ItemMeta> edit) {
            item.editMeta(edit);
        }

        @Override
        public void displayName(ItemMeta meta, Component name) {
            meta.displayName(name);
        }

        @Override
        public void lore(ItemMeta meta, List<Component> lines) {
            meta.lore(lines);
        }
    };

    public CompatService(Plugin core) {
    }

    public PlatformCompatInterface platform() {
        return platform;
    }
}
