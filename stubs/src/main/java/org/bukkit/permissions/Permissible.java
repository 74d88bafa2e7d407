// Stand-in for Paper's org.bukkit.permissions.Permissible: something that holds permission nodes.
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String node);

    /** Whether the node has a value of its own (set on the holder, or granted/denied by a parent it holds). */
    boolean isPermissionSet(String node);

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
