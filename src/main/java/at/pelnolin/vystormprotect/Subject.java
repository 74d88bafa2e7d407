package at.pelnolin.vystormprotect;

import java.util.UUID;

/** Who a right is granted to, as a single token.
 *  <p>
 *  {@code g.} is an area group, {@code w.} a global group and {@code p.} a player by UUID; the plain
 *  tokens are the everyone, members and non-members rows. */
final class Subject {

    static final String EVERYONE = "everyone", MEMBERS = "members", NON_MEMBERS = "non-members";
    /**
     * All three prefixes are two characters long, which group and playerId rely on when they cut
     * two characters.
     */
    static final String OWN = "g.", GLOBAL = "w.", PLAYER = "p.";

    private Subject() {
    }

    static String own(String group) {
        return OWN + group;
    }

    static String global(String group) {
        return GLOBAL + group;
    }

    static String player(UUID uuid) {
        return PLAYER + uuid;
    }

    static boolean isOwn(String subject) {
        return subject != null && subject.startsWith(OWN);
    }

    static boolean isGlobal(String subject) {
        return subject != null && subject.startsWith(GLOBAL);
    }

    static boolean isPlayer(String subject) {
        return subject != null && subject.startsWith(PLAYER);
    }

    static String group(String subject) {
        // The subject must start with one of the prefixes. This method does not check it.
        return subject.substring(2);
    }

    static UUID playerId(String subject) {
        try {
            return UUID.fromString(subject.substring(2));
        } catch (RuntimeException no) {
            return null;
        }
    }

    /** Whether the token is a known row, a group with a valid name or a player with a valid UUID. */
    static boolean valid(String subject) {
        // The plain rows match exactly and are case-sensitive.
        if (EVERYONE.equals(subject) || MEMBERS.equals(subject) || NON_MEMBERS.equals(subject)) return true;
        // The name after the prefix must pass Area.validName, and an empty name is judged by that
        // same check.
        if (isOwn(subject) || isGlobal(subject)) return Area.validName(group(subject));
        return isPlayer(subject) && playerId(subject) != null;
    }
}
