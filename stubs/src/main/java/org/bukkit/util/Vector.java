// Stand-in for Paper's org.bukkit.util.Vector: a velocity.
package org.bukkit.util;

public class Vector {
    private double x, y, z;

    public Vector() {
    }

    @Override
    public boolean equals(Object o) {
        // This is an exact comparison; Bukkit's Vector allows a small epsilon.
        return o instanceof Vector v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
