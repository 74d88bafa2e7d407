// Stand-in server: a block position of a HostWorld, plus block states and block data.
package host;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Lectern;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

/**
 * Reads and writes one HostWorld cell at fixed coordinates. Block data carries only the material
 * and an optional facing, and states are detached values that update writes back.
 */
public class HostBlock implements Block {
    private final HostWorld world;
    private final int x, y, z;

    public HostBlock(HostWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public Material getType() { return world.cell(x, y, z).type(); }
    @Override public void setType(Material type) { world.setBlock(x, y, z, type); }
    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public Block getRelative(int dx, int dy, int dz) {
        return new HostBlock(world, x + dx, y + dy, z + dz);
    }

    @Override
    public BlockData getBlockData() {
        HostWorld.Cell c = world.cell(x, y, z);
        return data(c.type(), c.facing());
    }

    /** Block data of a type; Directional when a facing is given. */
    public static BlockData data(Material type, BlockFace facing) {
        if (facing == null) return new Plain(type);
        return new Facing(type, facing);
    }

    /** A state of the given type at the block's position (e.g. what a block is about to become). */
    public static BlockState state(Block at, Material type) {
        return type == Material.LECTERN ? new LecternState(at, type) : new State(at, type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z + world.hashCode();
    }

    @Override
    public String toString() {
        return getType() + " at " + world.getName() + " " + x + " " + y + " " + z;
    }

    private record Plain(Material getMaterial) implements BlockData {
    }

    private record Facing(Material getMaterial, BlockFace getFacing) implements Directional {
    }

    private static class State implements BlockState {
        private final Block at;
        private final Material type;

        State(Block at, Material type) {
            this.at = at;
            this.type = type;
        }

        @Override public Material getType() { return type; }
        @Override public World getWorld() { return at.getWorld(); }
        @Override public int getX() { return at.getX(); }
        @Override public int getY() { return at.getY(); }
        @Override public int getZ() { return at.getZ(); }
        @Override public Location getLocation() { return at.getLocation(); }
        @Override public Block getBlock() { return at; }

        @Override
        public boolean update() {
            // update always writes the type and returns true, unlike Bukkit, where update()
            // without force leaves the block alone and returns false when the block's current type
            // differs from the state's.
            at.setType(type);
            return true;
        }

        @Override
        public String toString() {
            return type + " at " + getWorld().getName() + " " + getX() + " " + getY() + " " + getZ();
        }
    }

    private static final class LecternState extends State implements Lectern {
        LecternState(Block at, Material type) {
            super(at, type);
        }
    }
}
