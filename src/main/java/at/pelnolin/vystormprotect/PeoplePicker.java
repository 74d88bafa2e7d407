/*
 * Configures core's shared player picker for adding members to one area and handles what comes
 * back. pick sets the sources and a filter that rechecks membership for each candidate, and caps
 * the selection with room. Its onPick hands the chosen players to add. add rechecks the area and
 * the viewer's permission and points the viewer's MenuState at that area's people page. It then
 * adds each chosen player as a builder and reports a single name or a count. The two start
 * overloads open the same picker, one from a panel action and one directly for a player, returning
 * afterwards to the "protect" panel.
 */
package at.pelnolin.vystormprotect;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.picker.PickReturn;
import Vystorm.vystorm_core.picker.PickedPlayer;
import Vystorm.vystorm_core.picker.PlayerPick;
import Vystorm.vystorm_core.picker.PlayerSource;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * The protection-specific face of core's shared player picker.
 *
 * <p>
 * The filter is live: a player who is already a member is not offered again.
 *
 * <p>
 * The room left in the area bounds the selection as well — an area holds at
 * most 256 members.
 */
final class PeoplePicker {

    /** The core capability the picker is registered under. */
    static final String CAPABILITY = "player-picker";

    /** The most players one pick may carry. */
    static final int MAX_PICK = 10;

    private PeoplePicker() {}

    /** Whether core offers the shared picker — and therefore whether to use it. */
    static boolean available(API core) {
        return core.gui().pickers().available();
    }

    /**
     * How many more members {@code a} can take, and so how many a single
     * request may carry.
     */
    static int room(Area a) {
        // Examples: 250 members gives min(10, 6) = 6; 100 members gives 10. At 256 or more members
        // the inner result is 0 or negative, and max lifts it to 1.
        return Math.max(1, Math.min(MAX_PICK, Area.MAX_MEMBERS - a.members().size()));
    }

    /** The picker for adding players to {@code area}. */
    static PlayerPick pick(ProtectPlugin plugin, String area) {
        Lang lang = plugin.lang();
        // The area is looked up once here only to size the selection. The filter and add look it
        // up again by name, because it can change while the picker is open.
        Area a = plugin.area(area);
        return PlayerPick.builder(lang.ref("menu.add-pick-title"))
                .subtitle(lang.ref("menu.add-pick-sub"))
                .sources(PlayerSource.ONLINE, PlayerSource.NEARBY, PlayerSource.RECENT,
                        PlayerSource.SEARCH)
                .includeSelf(true)
                .filter((viewer, c) -> {
                    // If the area has disappeared, now is null and every candidate passes the
                    // filter; add then answers with the unknown-area message.
                    Area now = plugin.area(area);
                    return now == null || !now.isMember(c.id());
                })
                .multiple(a == null ? 1 : room(a))
                .confirmLabel(lang.ref("menu.add-pick-confirm"))
                .onPick((viewer, picks) -> add(plugin, viewer, area, picks.chosen()))
                .build();
    }

    /**
     * Adds the chosen players as builders and reports how it went.
     */
    static Result add(ProtectPlugin plugin, Player viewer,
            String area, List<PickedPlayer> chosen) {
        Lang lang = plugin.lang();
        Area a = plugin.area(area);
        if (a == null)
            return Result.ok(lang.plain(viewer, "unknown-area", "area", area));
        // The checks run in order: existence first, then whether the plugin is enabled, then the
        // permission. Each failure still returns an ok Result carrying a message.
        if (!plugin.isEnabled() || !ProtectPanels.allowed(viewer, a, false))
            return Result.ok(lang.plain(viewer, "no-permission"));

        // Keep the menu on this area's people page.
        MenuState state = plugin.panels().state();
        // This runs before any add, so the menu lands on the people page even when nobody is
        // added.
        state.select(viewer.getUniqueId(), area);
        state.page(viewer.getUniqueId(), MenuState.Page.PEOPLE);

        String last = null;
        int added = 0;
        for (PickedPlayer c : chosen) {
            // Looked up again on every pass, because addMember can change the area between
            // players.
            Area now = plugin.area(area);
            if (now == null)
                continue;
            // Players who are already members are skipped, so they are neither re-added nor
            // counted.
            if (now.isMember(c.id()))
                continue;
            // Only successful adds count. last keeps the most recent name for the single-player
            // message.
            if (plugin.addMember(viewer, area, c.id(), c.name(), Member.Role.BUILDER)) {
                ++added;
                last = c.name();
            }
        }
        String role = lang.plain(viewer, "role.builder");
        // One add names the player. Several adds report the count. None returns a bare ok with no
        // message.
        if (added == 1) {
            return Result.ok(lang.plain(viewer, "member-added",
                    "player", last, "area", area, "role", role));
        }
        if (added > 1) {
            return Result.ok(lang.plain(viewer, "members-added",
                    "count", added, "area", area, "role", role));
        }
        return Result.ok();
    }

    /** Opens the picker from a panel click. */
    static Result start(ProtectPlugin plugin, PanelAction action, String area) {
        // Returns core's Result for the click, so the panel reacts to the picker opening.
        return plugin.core().gui().pickers().players(action, pick(plugin, area));
    }

    /** Opens the picker for {@code viewer}, returning to the protect panel. */
    static void start(ProtectPlugin plugin, Player viewer, String area) {
        plugin.core().gui().pickers()
                .players(plugin, viewer, pick(plugin, area), PickReturn.panel(plugin, "protect", ""));
    }
}
