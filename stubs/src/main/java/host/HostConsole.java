// Stand-in server: the console sender; prints "console: <text>".
package host;

import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Prints each message on one line after "console: ", turning a component into plain text without
 * formatting; permission checks go through a HostPermissible.
 */
public class HostConsole implements ConsoleCommandSender {
    private final HostPermissible perms = new HostPermissible(true);

    @Override public String getName() { return "CONSOLE"; }
    @Override public void sendMessage(String message) { Out.line("console: " + message); }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override public boolean hasPermission(String node) { return perms.has(node); }
    @Override public boolean isPermissionSet(String node) { return perms.isSet(node); }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return perms.effective(); }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean op) { throw new UnsupportedOperationException("The console is always op"); }

    @Override
    public String toString() {
        return "CONSOLE";
    }
}
