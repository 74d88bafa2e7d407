// Stand-in for the Core's Vystorm.vystorm_core.CoreApi: version check, the API while the Core is enabled, capabilities.
package Vystorm.vystorm_core;

import java.util.Optional;
import java.util.Set;

public final class CoreApi {
    /** The stand-in's own Core version. */
    public static final String VERSION = "0.71.0";
    private static final Set<String> CAPABILITIES = Set.of("player-picker", "edit-ask-own-regions", "area-flags");
    /** Start option: the system property {@code core.without} names a capability this Core is started without. */
    public static final String WITHOUT = "core.without";
    private static volatile API current;

    private CoreApi() {
    }

    /** True when this Core's version is the given dotted version or newer. */
    public static boolean atLeast(String version) {
        int[] mine = parts(VERSION), wanted = parts(version);
        for (int i = 0; i < Math.max(mine.length, wanted.length); i++) {
            int a = i < mine.length ? mine[i] : 0, b = i < wanted.length ? wanted[i] : 0;
            if (a != b) return a > b;
        }
        return true;
    }

    private static int[] parts(String version) {
        String[] split = version == null ? new String[0] : version.trim().split("\\.");
        int[] out = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            // Only the leading digits count, so "0-SNAPSHOT" reads as 0.
            String digits = split[i].replaceFirst("^(\\d*).*$", "$1");
            out[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return out;
    }

    /** The API, present only while the Core plug-in is enabled. */
    public static Optional<API> api() {
        return Optional.ofNullable(current);
    }

    /** Whether the enabled Core offers a capability. */
    public static boolean has(String capability) {
        return current != null && CAPABILITIES.contains(capability) && !capability.equals(System.getProperty(WITHOUT));
    }

    static void install(API api) {
        current = api;
    }
}
