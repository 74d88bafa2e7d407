package at.pelnolin.vystormprotect;

import java.util.Arrays;
import java.util.Set;

/**
 * A player's permission view. A record, so it compares by value and a change is detected
 * by plain equality.
 *
 * @param nodes the permission nodes the player holds.
 * @param bypass one flag per {@link Flag#ordinal()}, set where the player may bypass that
 *     flag.
 */
record PlayerView(Set<String> nodes, boolean[] bypass) {
    /**
     * No nodes and no bypass for any flag.
     */
    static final PlayerView NONE = new PlayerView(Set.of(), new boolean[Flag.values().length]);

    PlayerView {
        // An immutable copy. Set.copyOf rejects a null set or null elements.
        nodes = Set.copyOf(nodes);
        // A null or wrong-length array becomes all false, so bypasses() never indexes out of
        // range. The clone keeps later changes to the caller's array out.
        bypass =
                bypass != null && bypass.length == Flag.values().length
                        ? bypass.clone()
                        : new boolean[Flag.values().length];
    }

    /** Whether the player holds a node. An empty node never matches. */
    boolean holds(String node) {
        return !node.isEmpty() && nodes.contains(node);
    }

    /** Whether the player holds the bypass node for this flag. */
    boolean bypasses(Flag flag) {
        return bypass[flag.ordinal()];
    }

    /** The permission node that lets a player bypass a protection flag. */
    static String bypassNode(Flag flag) {
        return "vystormprotect.bypass." + flag.key;
    }

    @Override
    public boolean equals(Object o) {
        // Overridden because a record's generated equals compares arrays by identity.
        return o instanceof PlayerView v && v.nodes.equals(nodes) && Arrays.equals(v.bypass, bypass);
    }

    @Override
    public int hashCode() {
        return nodes.hashCode() * 31 + Arrays.hashCode(bypass);
    }
}
