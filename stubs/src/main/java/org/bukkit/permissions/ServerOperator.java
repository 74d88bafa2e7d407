// Stand-in for Paper's org.bukkit.permissions.ServerOperator: the op flag.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();

    void setOp(boolean op);
}
