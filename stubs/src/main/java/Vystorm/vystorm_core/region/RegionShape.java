// Stand-in for the Core's RegionShape: the space a region covers (inclusive block bounds).
package Vystorm.vystorm_core.region;

import java.util.Set;
import java.util.UUID;

public sealed interface RegionShape {

    UUID world();

    int minY();

    int maxY();

    /** Whether the block column x/z lies in the shape, at any height. */
    boolean containsColumn(int x, int z);

    /** Whether the shape shares any column with the box minX..maxX, minZ..maxZ. */
    boolean touches(int minX, int minZ, int maxX, int maxZ);

    default boolean contains(UUID world, int x, int y, int z) {
        return world().equals(world) && y >= minY() && y <= maxY() && containsColumn(x, z);
    }

    record Box(UUID world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) implements RegionShape {
        public Box {
            int a = Math.min(minX, maxX), b = Math.min(minY, maxY), c = Math.min(minZ, maxZ);
            maxX = Math.max(minX, maxX);
            maxY = Math.max(minY, maxY);
            maxZ = Math.max(minZ, maxZ);
            minX = a;
            minY = b;
            minZ = c;
        }

        @Override
        public boolean containsColumn(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        @Override
        public boolean touches(int x1, int z1, int x2, int z2) {
            return maxX >= x1 && minX <= x2 && maxZ >= z1 && minZ <= z2;
        }
    }

    /** Columns whose offset from the centre column satisfies dx² + dz² ≤ radius². */
    record Cylinder(UUID world, int centreX, int centreZ, int radius, int minY, int maxY) implements RegionShape {
        public Cylinder {
            if (radius < 0) throw new IllegalArgumentException("negative radius");
            int low = Math.min(minY, maxY);
            maxY = Math.max(minY, maxY);
            minY = low;
        }

        @Override
        public boolean containsColumn(int x, int z) {
            long dx = (long) x - centreX, dz = (long) z - centreZ;
            return dx * dx + dz * dz <= (long) radius * radius;
        }

        @Override
        public boolean touches(int x1, int z1, int x2, int z2) {
            // The box's column nearest the centre decides.
            return containsColumn(Math.clamp(centreX, x1, x2), Math.clamp(centreZ, z1, z2));
        }
    }

    /** Whole chunks (16×16 columns), given as keys from {@link #key(int, int)}. */
    record Chunks(UUID world, Set<Long> chunks, int minY, int maxY) implements RegionShape {
        public static long key(int chunkX, int chunkZ) {
            return ((long) chunkX << 32) | (chunkZ & 0xffffffffL);
        }

        @Override
        public boolean containsColumn(int x, int z) {
            return chunks.contains(key(x >> 4, z >> 4));
        }

        @Override
        public boolean touches(int x1, int z1, int x2, int z2) {
            for (long k : chunks) {
                int cx = (int) (k >> 32), cz = (int) k;
                if ((cx << 4) + 15 >= x1 && cx << 4 <= x2 && (cz << 4) + 15 >= z1 && cz << 4 <= z2) return true;
            }
            return false;
        }
    }
}
