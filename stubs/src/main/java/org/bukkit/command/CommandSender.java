// Stand-in for Paper's org.bukkit.command.CommandSender: someone who can be sent text and hold permissions.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible, Audience {
    String getName();

    void sendMessage(String message);
}
