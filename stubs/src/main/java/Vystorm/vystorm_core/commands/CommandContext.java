// Stand-in for the Core's Vystorm.vystorm_core.commands.CommandContext: the sender and the parsed arguments.
package Vystorm.vystorm_core.commands;

import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CommandContext {
    private final CommandSender sender;
    private final Map<String, Object> values;

    CommandContext(CommandSender sender, Map<String, Object> values) {
        this.sender = sender;
        this.values = values;
    }

    public CommandSender sender() { return sender; }

    public boolean isPlayer() { return sender instanceof Player; }

    public Player player() { return sender instanceof Player p ? p : null; }

    @SuppressWarnings("unchecked")
    public <T> T get(String id) { return (T) values.get(id); }

    @SuppressWarnings("unchecked")
    public <T> T getOr(String id, T fallback) { return values.containsKey(id) ? (T) values.get(id) : fallback; }

    public boolean has(String id) { return values.containsKey(id); }
}
