// Stand-in for the Core's admin service (core.admin()): plug-in admin modules whose actions run their commands.
package Vystorm.vystorm_core._uiMethods.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class AdminService {
    private record Entry(Plugin owner, AdminModule module) {
    }

    private final Map<String, Entry> modules = new LinkedHashMap<>();
    private final Updates updates = new Updates();

    public AdminService(Plugin core) {
    }

    public void register(Plugin owner, AdminModule module) {
        modules.put(module.id(), new Entry(owner, module));
    }

    public Updates updates() { return updates; }

    /** One line per action: "<module>/<action>: <label> [<permission>] /<command> <subcommand> <argHint>". */
    public List<String> list() {
        API api = CoreApi.api().orElseThrow();
        List<String> out = new ArrayList<>();
        for (Entry e : modules.values()) {
            AdminModule m = e.module();
            for (AdminAction a : m.actions()) {
                String cmd = ("/" + m.command() + " " + a.subcommand() + " " + a.argHint()).strip();
                out.add(m.id() + "/" + a.id() + ": " + api.lang().resolve(null, m.title()) + " - "
                        + api.lang().resolve(null, a.label()) + " [" + a.permission() + "] " + cmd + (a.confirm() ? " (asks first)" : ""));
            }
        }
        return out;
    }

    /** Runs an action as the sender (permission checked; players confirm flagged actions first); false when unknown. */
    public boolean run(CommandSender sender, String moduleId, String actionId, String arg) {
        Entry e = modules.get(moduleId);
        AdminAction a = e == null ? null : e.module().actions().stream().filter(x -> x.id().equals(actionId)).findFirst().orElse(null);
        if (a == null) {
            sender.sendMessage("No admin action " + moduleId + "/" + actionId + ".");
            return false;
        }
        AdminModule m = e.module();
        if (!has(sender, m.permission()) || !has(sender, a.permission())) {
            sender.sendMessage("You do not have permission.");
            return true;
        }
        String value = arg == null || arg.isBlank() ? a.defaultArg() : arg.strip();
        String line = m.command() + " " + a.subcommand() + (a.argHint().isEmpty() || value.isEmpty() ? "" : " " + value);
        API api = CoreApi.api().orElseThrow();
        if (a.confirm() && sender instanceof Player p) {
            api.dialogs().confirm(e.owner(), p, a.label(), "/" + line, () -> api.command().dispatch(p, line), () -> { },
                    x -> has(x, m.permission()) && has(x, a.permission()));
        } else {
            api.command().dispatch(sender, line);
        }
        return true;
    }

    private static boolean has(CommandSender s, String node) {
        return node == null || node.isEmpty() || s.hasPermission(node);
    }
}
