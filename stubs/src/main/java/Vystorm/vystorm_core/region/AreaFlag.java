// Stand-in for the Core's AreaFlag: a flag one plug-in offers for areas; region plug-ins answer it.
package Vystorm.vystorm_core.region;

/**
 * {@code key} is the full key ({@code <plugin>.<id>}, plug-in name in lower case), {@code id} the name
 * within the plug-in; label and description are texts or lang ref tokens.
 */
public record AreaFlag(String plugin, String key, String id, Kind kind, String label, String description) {

    public enum Kind {
        /** Answered per player. */
        PLAYER,
        /** Answered for the spot only, whoever is there. */
        AREA
    }
}
