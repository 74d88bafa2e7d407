// Stand-in server: the words of one console line after the verb, read left to right by the verbs.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

final class Args {
    /** A line the verb cannot use; the console prints "error: <message>". */
    static final class Bad extends RuntimeException {
        Bad(String message) {
            super(message);
        }
    }

    private final HostServer server;
    private final List<String> words;
    private int at;
    /** The world named with @<world> anywhere on the line, else null. */
    private final HostWorld named;
    /** Where coordinates are read: @<world>, else the acting player's or entity's world, else the main world. */
    private World world;

    Args(HostServer server, List<String> words) {
        this.server = server;
        List<String> rest = new ArrayList<>();
        HostWorld w = null;
        for (String s : words) {
            if (s.length() > 1 && s.startsWith("@")) {
                w = server.world(s.substring(1));
                if (w == null) throw new Bad("no world " + s.substring(1) + " is loaded");
            } else {
                rest.add(s);
            }
        }
        this.words = rest;
        this.named = w;
        this.world = w != null ? w : server.mainWorld();
    }

    boolean more() {
        return at < words.size();
    }

    String peek() {
        return more() ? words.get(at) : null;
    }

    String word() {
        if (!more()) throw new Bad("missing argument");
        return words.get(at++);
    }

    /** The rest of the line joined by single spaces ("" when nothing is left). */
    String rest() {
        String s = String.join(" ", words.subList(at, words.size()));
        at = words.size();
        return s;
    }

    /** Consumes the next word when it equals one of the choices (any case); returns it in lower case, else null. */
    String option(String... choices) {
        if (!more()) return null;
        for (String c : choices) {
            if (c.equalsIgnoreCase(peek())) {
                at++;
                return c.toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }

    void end() {
        if (more()) throw new Bad("unexpected " + peek());
    }

    int integer() {
        String s = word();
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Bad("not a whole number: " + s);
        }
    }

    boolean nextIsNumber() {
        if (!more()) return false;
        try {
            Double.parseDouble(peek());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    double number() {
        String s = word();
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Bad("not a number: " + s);
        }
    }

    World world() {
        return world;
    }

    /** Coordinates are read in this world from now on, unless @<world> was given. */
    void in(World w) {
        if (named == null && w != null) world = w;
    }

    /** x y z as a spot (decimals kept) in the line's world. */
    Location spot() {
        double x = number(), y = number(), z = number();
        return new Location(world, x, y, z);
    }

    /** x y z as a block of the line's world. */
    Block block() {
        Location l = spot();
        return world.getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }

    /** Blocks given as x y z triples until the words run out or the next one is not a number. */
    List<Block> blocks() {
        List<Block> out = new ArrayList<>();
        while (nextIsNumber()) out.add(block());
        return out;
    }

    HostPlayer player() {
        String name = word();
        HostPlayer p = server.player(name);
        if (p == null || !p.isOnline()) throw new Bad("no player " + name + " is online");
        in(p.getWorld());
        return p;
    }

    /** An online player, or an entity put into a world, by name. */
    Entity entity() {
        String name = word();
        Entity e = find(name);
        if (e == null) throw new Bad("no player or entity " + name);
        return e;
    }

    /** As entity(), and coordinates are read in its world from then on. */
    Entity actor() {
        Entity e = entity();
        in(e.getWorld());
        return e;
    }

    Entity find(String name) {
        HostPlayer p = server.player(name);
        if (p != null && p.isOnline()) return p;
        for (World w : server.getWorlds()) {
            Entity e = ((HostWorld) w).entity(name);
            if (e != null) return e;
        }
        return null;
    }

    Material material() {
        String s = word();
        Material m = Material.matchMaterial(s);
        if (m == null) throw new Bad("no material " + s);
        return m;
    }

    /** The next word as a material when it is one, else null (nothing consumed). */
    Material optionalMaterial() {
        if (!more() || nextIsNumber()) return null;
        Material m = Material.matchMaterial(peek());
        if (m != null) at++;
        return m;
    }

    <E extends Enum<E>> E constant(Class<E> type) {
        String s = word();
        E e = lookup(type, s);
        if (e == null) throw new Bad("no " + type.getSimpleName() + " " + s);
        return e;
    }

    /** The next word as a constant of the enum when it is one, else null (nothing consumed). */
    <E extends Enum<E>> E optional(Class<E> type) {
        if (!more()) return null;
        E e = lookup(type, peek());
        if (e != null) at++;
        return e;
    }

    static <E extends Enum<E>> E lookup(Class<E> type, String s) {
        String n = s.toUpperCase(Locale.ROOT).replace('-', '_');
        for (E e : type.getEnumConstants()) if (e.name().equals(n)) return e;
        return null;
    }

    /** "x y z" of a block, as the console prints it. */
    static String xyz(Block b) {
        return b.getX() + " " + b.getY() + " " + b.getZ();
    }

    static String xyz(Location l) {
        return num(l.getX()) + " " + num(l.getY()) + " " + num(l.getZ());
    }

    static String num(double d) {
        return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
    }
}
