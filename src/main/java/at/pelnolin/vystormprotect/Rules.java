package at.pelnolin.vystormprotect;

/** Checks for world changes that move blocks across area borders: spreading, leaving and pistons.
 *  Stateless; every answer is read from the area index. */
final class Rules {

    /** Passed as {@code toX} to {@link #leaves} when there is no destination. */
    static final int NOWHERE = Integer.MIN_VALUE;

    private Rules() {
    }

    /** Whether a change from {@code from} to {@code to} is denied by the area deciding the flag at
     *  {@code to}, when {@code from} lies outside that area. */
    static boolean crosses(AreaIndex index, Flag flag, String world, int fx, int fy, int fz,
                           int tx, int ty, int tz) {
        // The area that decides the flag at the destination, not at the source.
        Area decider = index.decider(world, tx, ty, tz, flag);
        // Only a DENY from that area counts, and only when the source lies outside it. Moves
        // within one area pass.
        return decider != null && decider.state(flag) == FlagState.DENY
                && !decider.contains(fx, fy, fz);
    }

    /** Whether a change at {@code from} is denied by the area deciding the flag there, when the
     *  destination lies outside that area or there is none ({@code toX == NOWHERE}). */
    static boolean leaves(AreaIndex index, Flag flag, String world, int fx, int fy, int fz,
                          int tx, int ty, int tz) {
        Area decider = index.decider(world, fx, fy, fz, flag);
        if (decider == null || decider.state(flag) != FlagState.DENY) return false;
        // Only toX is compared against NOWHERE. With no destination, ty and tz are ignored.
        return tx == NOWHERE || !decider.contains(tx, ty, tz);
    }

    /** Whether a piston move crosses into an area denying it: the head's target and every moved
     *  block's source and destination are checked against the piston base. */
    static boolean piston(AreaIndex index, String world, int bx, int by, int bz,
                          int[][] moved, int dx, int dy, int dz) {
        // Every check uses the piston base as the source. A block moved inside a foreign area
        // still counts when the base is outside it.
        if (crosses(index, Flag.PISTONS_CROSS, world, bx, by, bz, bx + dx, by + dy, bz + dz)) return true;
        // Each entry is {x, y, z}. Both its current position and its position shifted by the push
        // direction are checked.
        for (int[] b : moved) {
            if (crosses(index, Flag.PISTONS_CROSS, world, bx, by, bz, b[0], b[1], b[2])) return true;
            if (crosses(index, Flag.PISTONS_CROSS, world, bx, by, bz, b[0] + dx, b[1] + dy, b[2] + dz)) return true;
        }
        return false;
    }
}
