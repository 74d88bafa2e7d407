// Stand-in for the Core's message service (core.message()).
package Vystorm.vystorm_core.panel;

import org.bukkit.plugin.Plugin;

public final class Messages {
    private final ChatButtons chat;

    public Messages(Plugin core) { chat = new ChatButtons(core); }

    public ChatButtons chat() { return chat; }
}
