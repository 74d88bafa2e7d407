// Stand-in for Paper's org.bukkit.permissions.PermissionAttachmentInfo: one effective node and its value.
package org.bukkit.permissions;

public class PermissionAttachmentInfo {
    private final Permissible holder;
    private final String permission;
    private final boolean value;

    public PermissionAttachmentInfo(Permissible holder, String permission, boolean value) {
        this.holder = holder;
        this.permission = permission;
        this.value = value;
    }

    public String getPermission() { return permission; }
    public boolean getValue() { return value; }

    @Override
    public String toString() {
        return permission + "=" + value;
    }
}
