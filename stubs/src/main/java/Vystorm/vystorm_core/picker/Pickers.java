// Stand-in for the Core's player picker (core.gui().pickers()): lists candidates to the viewer and hands back the picks.
package Vystorm.vystorm_core.picker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.Result;
import host.Out;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public final class Pickers {
    /** Players within this many blocks count as NEARBY. */
    static final double NEARBY = 32;
    static final int RECENT_MAX = 20;

    private record Open(PlayerPick pick, Runnable back) {
    }

    private final Plugin core;
    private final Map<UUID, Open> open = new HashMap<>();
    /** Players who left lately, newest last. */
    private final LinkedHashMap<UUID, String> recent = new LinkedHashMap<>();

    public Pickers(Plugin core) {
        this.core = core;
        core.getServer().getPluginManager().registerEvent(PlayerQuitEvent.class, new Listener() { }, EventPriority.MONITOR, (l, e) -> {
            Player p = ((PlayerQuitEvent) e).getPlayer();
            open.remove(p.getUniqueId());
            recent.remove(p.getUniqueId());
            recent.put(p.getUniqueId(), p.getName());
            if (recent.size() > RECENT_MAX) recent.remove(recent.keySet().iterator().next());
        }, core, false);
    }

    public boolean available() { return CoreApi.has("player-picker"); }

    /** Opens the picker from a panel click; after the pick the panel is shown again. */
    public Result players(PanelAction action, PlayerPick pick) {
        show(action.player(), pick, action::refresh);
        return Result.ok();
    }

    /** Opens the picker for a viewer; after the pick it returns where ret says. */
    public void players(Plugin plugin, Player viewer, PlayerPick pick, PickReturn ret) {
        show(viewer, pick, ret == null ? null
                : () -> CoreApi.api().orElseThrow().gui().panels().openEntry(viewer, ret.plugin.getName(), ret.panelId));
    }

    private static String t(Player p, String text) {
        return text == null ? "" : CoreApi.api().orElseThrow().lang().resolve(p, text);
    }

    /** The candidates now, by lower-case name, with where they come from. */
    private Map<String, Map.Entry<PickedPlayer, String>> candidates(Player viewer, PlayerPick pick) {
        Map<String, Map.Entry<PickedPlayer, String>> out = new LinkedHashMap<>();
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        boolean all = pick.sources.contains(PlayerSource.ONLINE) || pick.sources.contains(PlayerSource.SEARCH);
        for (Player p : online) {
            boolean near = pick.sources.contains(PlayerSource.NEARBY) && near(viewer, p);
            if (all || near) add(out, viewer, pick, new PickedPlayer(p.getUniqueId(), p.getName()), near ? "nearby" : "online");
        }
        if (pick.sources.contains(PlayerSource.RECENT) || pick.sources.contains(PlayerSource.SEARCH)) {
            for (Map.Entry<UUID, String> e : recent.entrySet()) {
                if (online.stream().noneMatch(p -> p.getUniqueId().equals(e.getKey()))) {
                    add(out, viewer, pick, new PickedPlayer(e.getKey(), e.getValue()), "recent");
                }
            }
        }
        return out;
    }

    private static boolean near(Player viewer, Player p) {
        Location a = viewer.getLocation(), b = p.getLocation();
        return a != null && b != null && a.getWorld() != null && a.getWorld().equals(b.getWorld())
                && Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2) + Math.pow(a.getZ() - b.getZ(), 2) <= NEARBY * NEARBY;
    }

    private static void add(Map<String, Map.Entry<PickedPlayer, String>> out, Player viewer, PlayerPick pick,
                            PickedPlayer c, String from) {
        if (!pick.includeSelf && c.id().equals(viewer.getUniqueId())) return;
        if (!pick.filter.test(viewer, c)) return;
        out.putIfAbsent(c.name().toLowerCase(), Map.entry(c, from));
    }

    private void show(Player viewer, PlayerPick pick, Runnable back) {
        open.put(viewer.getUniqueId(), new Open(pick, back));
        List<String> names = new ArrayList<>();
        for (Map.Entry<PickedPlayer, String> e : candidates(viewer, pick).values()) {
            names.add(e.getKey().name() + (e.getValue().equals("online") ? "" : " (" + e.getValue() + ")"));
        }
        Out.line(viewer.getName() + " sees picker: " + t(viewer, pick.title)
                + (pick.subtitle == null ? "" : " | " + t(viewer, pick.subtitle)) + ": "
                + (names.isEmpty() ? "(nobody)" : String.join(", ", names))
                + " (pick up to " + pick.multiple + (pick.confirmLabel == null ? "" : ", then " + t(viewer, pick.confirmLabel)) + ")");
    }

    /** Picks players by name (checked again against the live candidates, capped); an empty list cancels. */
    public boolean pick(Player viewer, List<String> names) {
        Open o = open.get(viewer.getUniqueId());
        if (o == null) {
            Out.line(viewer.getName() + " picker: error no picker is open");
            return false;
        }
        if (names.isEmpty()) {
            open.remove(viewer.getUniqueId());
            Out.line(viewer.getName() + " picker: cancelled");
            if (o.back != null) o.back.run();
            return true;
        }
        Map<String, Map.Entry<PickedPlayer, String>> now = candidates(viewer, o.pick);
        List<PickedPlayer> chosen = new ArrayList<>();
        for (String name : names) {
            Map.Entry<PickedPlayer, String> c = now.get(name.toLowerCase());
            if (c == null) {
                Out.line(viewer.getName() + " picker: skipped " + name + " (not offered)");
            } else if (chosen.size() >= o.pick.multiple) {
                Out.line(viewer.getName() + " picker: skipped " + name + " (at most " + o.pick.multiple + ")");
            } else if (!chosen.contains(c.getKey())) {
                chosen.add(c.getKey());
            }
        }
        if (chosen.isEmpty()) {
            Out.line(viewer.getName() + " picker: error nobody picked");
            return false;
        }
        open.remove(viewer.getUniqueId());
        Result r;
        try {
            r = o.pick.onPick.apply(viewer, new PlayerPick.Picks(List.copyOf(chosen)));
        } catch (RuntimeException e) {
            core.getLogger().log(Level.SEVERE, "Player picker handler failed", e);
            r = Result.error("internal error");
        }
        if (r == null) r = Result.ok();
        Out.line(viewer.getName() + " picker: " + (r.isOk() ? "ok" : "error") + (r.message() == null ? "" : " " + t(viewer, r.message())));
        if (o.back != null) o.back.run();
        return true;
    }
}
