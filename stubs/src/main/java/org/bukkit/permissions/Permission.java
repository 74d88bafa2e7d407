// Stand-in for Paper's org.bukkit.permissions.Permission: a registered node with a default and children.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final String description;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this(name, description, defaultValue, Map.of());
    }

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        this.children = new LinkedHashMap<>(children);
    }

    public String getName() { return name; }
    public PermissionDefault getDefault() { return defaultValue; }

    /** Child node to value: true grants the child while this node is held, false denies it. */
    public Map<String, Boolean> getChildren() { return children; }
}
