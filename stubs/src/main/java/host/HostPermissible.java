// Stand-in server: permission resolution shared by players and the console (explicit values, children, defaults).
package host;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.PluginManager;

public class HostPermissible {
    private final Map<String, Boolean> explicit = new LinkedHashMap<>();
    private boolean op;

    public HostPermissible(boolean op) {
        this.op = op;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Sets a node to true or false on the holder; null unsets it. */
    public void set(String node, Boolean value) {
        String n = node.toLowerCase(Locale.ROOT);
        if (value == null) explicit.remove(n); else explicit.put(n, value);
    }

    /** Values set on the holder plus what they grant or deny through registered children (set values win). */
    private Map<String, Boolean> own() {
        Map<String, Boolean> out = new LinkedHashMap<>();
        explicit.forEach((n, v) -> children(n, v, out, new HashSet<>()));
        out.putAll(explicit);
        return out;
    }

    /** Registered nodes whose default holds for this op state, with their children. */
    private Map<String, Boolean> defaults() {
        Map<String, Boolean> out = new LinkedHashMap<>();
        if (!(Bukkit.getServer() != null && Bukkit.getPluginManager() instanceof HostPluginManager pm)) return out;
        for (Permission p : pm.permissions()) {
            if (!p.getDefault().getValue(op)) continue;
            String n = p.getName().toLowerCase(Locale.ROOT);
            out.put(n, true);
            children(n, true, out, new HashSet<>());
        }
        return out;
    }

    private static void children(String node, boolean value, Map<String, Boolean> out, Set<String> seen) {
        Permission p = registered(node);
        if (p == null || !seen.add(node)) return;
        p.getChildren().forEach((child, flag) -> {
            String c = child.toLowerCase(Locale.ROOT);
            boolean v = flag ^ !value;
            out.put(c, v);
            children(c, v, out, seen);
        });
    }

    private static Permission registered(String node) {
        PluginManager pm = Bukkit.getServer() == null ? null : Bukkit.getPluginManager();
        return pm == null ? null : pm.getPermission(node);
    }

    /** A value of its own, else a default that holds (with children), else the registered default, else op. */
    public boolean has(String node) {
        String n = node.toLowerCase(Locale.ROOT);
        Boolean v = own().get(n);
        if (v != null) return v;
        Map<String, Boolean> d = defaults();
        if (d.containsKey(n)) return d.get(n);
        Permission p = registered(n);
        return p != null ? p.getDefault().getValue(op) : Permission.DEFAULT_PERMISSION.getValue(op);
    }

    public boolean isSet(String node) {
        return own().containsKey(node.toLowerCase(Locale.ROOT));
    }

    public Set<PermissionAttachmentInfo> effective() {
        Set<PermissionAttachmentInfo> out = new LinkedHashSet<>();
        own().forEach((n, v) -> out.add(new PermissionAttachmentInfo(n, v)));
        return out;
    }
}
