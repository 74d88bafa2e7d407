// Stand-in server: a world in memory: flat ground, a map of changed blocks, its entities.
package host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class HostWorld implements World {
    /** Ground: bedrock at the bottom, stone, three dirt layers, grass on top at y = 64, air above. */
    public static final int GROUND = 64;
    private static final int MIN = -64, MAX = 320;

    record Cell(Material type, BlockFace facing) {
    }

    private record Pos(int x, int y, int z) {
    }

    private final String name;
    private final UUID id;
    private final Map<Pos, Cell> changed = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private Location spawn;

    public HostWorld(String name) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        this.spawn = new Location(this, 0, GROUND + 1, 0);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return id; }

    @Override
    public Location getSpawnLocation() {
        return spawn.clone();
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new HostBlock(this, x, y, z);
    }

    Cell cell(int x, int y, int z) {
        Cell c = changed.get(new Pos(x, y, z));
        if (c != null) return c;
        Material ground = y < MIN || y >= MAX ? Material.VOID_AIR : y == MIN ? Material.BEDROCK
                : y < GROUND - 3 ? Material.STONE : y < GROUND ? Material.DIRT : y == GROUND ? Material.GRASS_BLOCK
                : Material.AIR;
        return new Cell(ground, null);
    }

    /** Sets a block (silently: no event). */
    public void setBlock(int x, int y, int z, Material type) {
        setBlock(x, y, z, type, null);
    }

    /** Sets a block facing a direction (dispensers, pistons, observers...). */
    public void setBlock(int x, int y, int z, Material type, BlockFace facing) {
        changed.put(new Pos(x, y, z), new Cell(type, facing));
    }

    /** The highest block that stops movement or holds fluid. */
    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX - 1; y > MIN; y--) {
            Material m = cell(x, y, z).type();
            if (m.isSolid() || m == Material.WATER || m == Material.LAVA) return y;
        }
        return MIN;
    }

    /** Players and other entities in this world. */
    @Override
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(getPlayers());
        all.addAll(entities);
        return all;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> in = new ArrayList<>();
        for (Player p : HostServer.get().getOnlinePlayers()) if (p.getWorld() == this) in.add(p);
        return in;
    }

    void addEntity(Entity e) {
        if (!entities.contains(e)) entities.add(e);
    }

    void removeEntity(Entity e) {
        entities.remove(e);
    }

    /** An entity of this world (not a player) by name, or null. */
    public Entity entity(String name) {
        for (Entity e : entities) if (e.getName().equalsIgnoreCase(name)) return e;
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
