/*
 * Runs the area protection plug-in: areas, area and shared groups, per-world public regions and
 * plug-in flag rules are loaded from two YAML files, and every command, menu and dialog edit
 * funnels into one path. An edit builds a copy of the affected map and hands it to commit. commit
 * checks the sender's rights and area limits, drops expired access and saves areas.yml, and only
 * then swaps the in-memory maps and calls apply. apply rebuilds the Guard's index, registers
 * permission nodes, republishes the areas as Core regions and re-announces which areas each online
 * player stands in. Repeating tasks refresh permission views, end timed access and remind
 * bypassing players, while Bukkit and Core region events keep the per-player inside sets current.
 */
package at.pelnolin.vystormprotect;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._uiMethods.admin.AdminAction;
import Vystorm.vystorm_core._uiMethods.admin.AdminModule;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.Region;
import Vystorm.vystorm_core.region.RegionEnterEvent;
import Vystorm.vystorm_core.region.RegionLeaveEvent;
import Vystorm.vystorm_core.region.RegionService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in itself. It keeps the protected areas, the shared groups and the public regions,
 * saves them to areas.yml and publishes the areas as Core regions.
 */
public final class ProtectPlugin extends JavaPlugin implements Listener {

    /** Permission for the admin commands and menus. */
    static final String ADMIN = "vystormprotect.admin";
    /** Permission to switch the protection bypass on. */
    static final String BYPASS = "vystormprotect.bypass";
    /** The oldest Core this plug-in runs on. */
    static final String MIN_CORE = "0.71.0";

    static final String AREA = "area";
    static final String GROUP = "group";
    /**
     * The node that allows changing the flags of other plugins in areas the player manages.
     * It defaults to TRUE.
     */
    static final String PLUGIN_FLAGS = "vystormprotect.flag.plugins";

    /**
     * Set once in onEnable, right after the Core version check; every member assumes it is
     * non-null except onDisable, which checks it because onEnable may have returned before
     * assigning it.
     */
    private API core;
    /**
     * Registered in onEnable just after loadSettings; registerSettings, registerAdmin and every
     * player-facing message need it already set.
     */
    private Lang lang;
    /**
     * Reads and writes areas.yml; loadAreas also reads its blocked() text to decide whether the
     * areas already in memory stay in use.
     */
    private AreaStore store;
    /**
     * Reads and writes plugin-flags.yml on its own, so a broken plugin-flags.yml only keeps the
     * last plug-in rules while the areas still load normally.
     */
    private PluginRuleStore pluginStore;
    /**
     * Holds the live plug-in rules on top of the same Guard; commitPluginRules only hands it new
     * rules once they are on disk.
     */
    private PluginFlagGuard pluginFlags;

    /** Where the offered plug-in flags come from; NONE until the link is registered. */
    private PluginFlagGuard.Source offered = PluginFlagGuard.Source.NONE;
    /**
     * The registration returned by PluginFlagLink, closed in onDisable; null when Core has no area
     * flags or registering failed.
     */
    private AutoCloseable pluginFlagLink;

    /**
     * Areas keyed by name in insertion order, the order names() returns and rename preserves.
     * commit, stampAreas and loadAreas only ever replace its contents as a whole, so no caller
     * sees half of an edit.
     */
    private final Map<String, Area> areas = new LinkedHashMap<>();
    /**
     * Shared groups by name; saved in areas.yml next to the areas and always replaced together
     * with them in commit and loadAreas.
     */
    private final Map<String, Group> groups = new LinkedHashMap<>();
    /** One public region per world, as far as it was touched. */
    private final Map<String, PublicRegion> publics = new LinkedHashMap<>();
    /**
     * Created in onEnable only after the first loadAreas, so apply, loadSettings and the event
     * handlers skip it while it is still null.
     */
    private PlayerRules rules;

    /**
     * The switches read from config.yml. They only change on a reload, so events do not have
     * to read the file.
     */
    private volatile Feature.Switches switches;
    /**
     * Built before the areas load. It receives a supplier of on(Feature.PROTECTION) rather than a
     * fixed value, so a changed switch reaches it without rebuilding it.
     */
    private Guard guard;
    /**
     * Null until late in onEnable; apply, bypass, setFeature and onQuit check it before use.
     */
    private ProtectPanels panels;
    /**
     * Null until late in onEnable; loadSettings, onDisable and onQuit check it before stopping
     * displays.
     */
    private BorderPreview border;

    /**
     * Per player, the names of this plug-in's areas he stands in: onEnter and onLeave edit it,
     * reevaluate rebuilds it. The inner sets are concurrent too, and insideView copies only the
     * outer map.
     */
    private final Map<UUID, Set<String>> inside = new ConcurrentHashMap<>();
    /**
     * Milliseconds of the last deny notice per player, which notice uses to space them at least a
     * second apart; removed on quit.
     */
    private final Map<UUID, Long> lastNotice = new ConcurrentHashMap<>();
    /** Players who dismissed the first-run hint. Remembered only for this session. */
    private final Set<UUID> hintDismissed = ConcurrentHashMap.newKeySet();
    /** Why config.yml could not be read, or null. A broken file is never overwritten. */
    private String configProblem;
    /** True once config.yml has been loaded at least once. */
    private boolean configLoaded;
    /** The registered edit guard; null when Core does not offer it. */
    private AutoCloseable editGuard;

    /** Default largest radius for area managers. */
    static final int MANAGER_RADIUS = 128;
    /** The earliest access end among areas and shared groups, recomputed whenever the areas change. */
    private volatile long nextEnd;

    /**
     * Starts everything in an order the steps rely on: the version check before the API is
     * fetched, settings before the Guard that asks on(), lang before the config editor and admin
     * module that use lang.ref, the stores before loadAreas. The player rules are created after
     * the first load, which is why apply skips them then. Optional Core parts (combat, menus,
     * placeholders, config editor, admin) are each wrapped so that a failure is only logged and
     * the rest keeps running.
     */
    @Override
    public void onEnable() {
        // Returning here leaves core and every other field null, which onDisable tolerates.
        if (!CoreApi.atLeast(MIN_CORE)) {
            getLogger().severe("Vystorm Core " + MIN_CORE + " or newer is required; please update Core first.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // After the version check the API is present; if it is absent anyway, orElseThrow aborts
        // the enable with an exception.
        core = CoreApi.api().orElseThrow();
        core.admin().updates().spigot(this, 140878);
        // Only records whether Core announces the picker; picker() still asks PeoplePicker on
        // every press.
        picker = CoreApi.has("player-picker");

        // Writes the bundled config.yml only when none exists yet, so loadSettings always finds a
        // file to check.
        saveDefaultConfig();
        loadSettings();
        lang = core.lang().register(this);
        // The second argument lets areas yield to foreign Core regions through yieldCovers.
        guard = new Guard(() -> on(Feature.PROTECTION), this::yieldCovers);
        registerSettings();
        store = new AreaStore(getDataFolder().toPath().resolve("areas.yml"), core.data().files());
        pluginStore = new PluginRuleStore(
                getDataFolder().toPath().resolve("plugin-flags.yml"), core.data().files());
        pluginFlags = new PluginFlagGuard(guard);
        registerRightNodes();
        // First load with nobody to report to; rules and panels are still null here, so apply only
        // indexes, registers nodes, publishes and reevaluates.
        loadAreas(null);

        // The block and interaction handlers share the Guard and report denials through notice,
        // which throttles the action-bar line.
        new ProtectHandlers(guard, this::notice).register(this, core.priority().stages());
        registerEditGuard();
        registerPluginFlags();
        // The Host gives PlayerRules the plug-in's services through an interface. Its config
        // getters read getConfig() on every call, so values changed by a config reload are picked
        // up without recreating PlayerRules.
        rules = new PlayerRules(new PlayerRules.Host() {
            @Override public Guard guard() { return guard; }
            @Override public Area area(String n) { return ProtectPlugin.this.area(n); }
            @Override public void later(Runnable r) { ProtectPlugin.this.core.tasks().of(ProtectPlugin.this, "rules").later(1L, r); }
            @Override public void message(Player p, String k, Object... args) { lang.actionBar(p, k, args); }
            @Override public void raw(Player p, String text, String where) { say(p, text, where); }
            @Override public boolean messagesOn() { return on(Feature.MESSAGES); }
            @Override public void later(long d, Runnable r) { ProtectPlugin.this.core.tasks().of(ProtectPlugin.this, "rules").later(d, r); }
            @Override public void log(String text) { getLogger().info(text); }
            @Override public boolean repairFlightOnJoin() { return getConfig().getBoolean("repair.clear-unexplained-flight-on-join", false); }
            @Override public boolean assumeAreaGrant() { return getConfig().getBoolean("flight.assume-area-grant", true); }
            // Clamped to 0..60, so a configured 600 becomes 60 and a negative value becomes 0.
            @Override public int fallGraceSeconds() { return Math.clamp(getConfig().getInt("flight.fall-grace-seconds", 5), 0, 60); }
        });
        rules.register(this, core.priority().stages());
        // A static hook through which ProtectPanels asks the current Guard who manages an area.
        ProtectPanels.MANAGES = guard::manages;
        // registerRightNodes runs a second time inside this call, which costs nothing because it
        // skips every node Bukkit already knows.
        registerBypassNodes();
        // The three timers start after their first interval and repeat at it: 20 ticks for the
        // per-second rules, 100 ticks for permission views and access ends. refreshViews also runs
        // inside every apply, not only on the timer.
        core.tasks().of(this, "rules-second").timer(20L, 20L, () -> rules.second(Bukkit.getOnlinePlayers()));
        core.tasks().of(this, "player-views").timer(100L, 100L, this::refreshViews);
        // checkEnds is cheap when nothing ends: it only compares the cached nextEnd with the clock
        // before calling apply.
        core.tasks().of(this, "access-ends").timer(100L, 100L, this::checkEnds);

        // Optional: without the combat gate the plug-in keeps working, just without the PvP policy.
        try {
            core.runtime().combat().register(this, new PvpPolicy(guard));
        } catch (RuntimeException failure) {
            getLogger().log(Level.WARNING, "PvP policy not registered", failure);
        }

        // Registers onEnter, onLeave, onQuit, onWorldLoad and onJoin of this class.
        getServer().getPluginManager().registerEvents(this, this);
        border = new BorderPreview(this, core);
        panels = new ProtectPanels(this, core.gui().panels());
        try {
            panels.register();
        } catch (RuntimeException failure) {
            getLogger().log(Level.WARNING, "Menus not registered", failure);
        }
        getServer().getPluginManager().registerEvents(new AreaChest.Clicks(), this);
        try {
            ProtectPlaceholders.register(core.placeholders(), this, guard, ref -> lang.ref(ref));
        } catch (RuntimeException failure) {
            getLogger().log(Level.WARNING, "Placeholders not registered", failure);
        }
        core.command().register(this, lang, ProtectCommands.spec(this));
        registerAdmin();
        // Every 40 ticks bypassing players get a reminder, or are told they lost the permission.
        core.tasks().of(this, "bypass-reminder").timer(40L, 40L, this::remindBypass);
        getLogger().info(areas.size() + " protected areas loaded.");
        // Players already online when the plug-in is enabled never fire PlayerJoinEvent, so they
        // join the rules here.
        for (Player p : Bukkit.getOnlinePlayers()) rules.join(p);
    }

    /**
     * Registers the edit guard when Core offers it; otherwise tools follow the published build
     * flag.
     */
    private void registerEditGuard() {
        // Without the Core feature editGuard stays null and onDisable has nothing to close.
        if (!CoreApi.has("edit-ask-own-regions")) return;
        try {
            editGuard = EditGuardLink.register(this, core, guard);
        } catch (RuntimeException | LinkageError failure) {
            getLogger().log(Level.WARNING, "Edit guard not registered; tools follow the published build flag", failure);
        }
    }

    /**
     * Registers the node that allows changing a plug-in flag, and offers the flags when Core
     * has area flags.
     *
     * <p>The node is registered whether or not Core offers area flags.</p>
     */
    private void registerPluginFlags() {
        // Bukkit throws IllegalArgumentException when the node is already registered, for example
        // after the plug-in was enabled before; that case is ignored.
        try {
            pm().addPermission(new Permission(PLUGIN_FLAGS,
                    "Change the flags of other plugins in areas the player manages",
                    PermissionDefault.TRUE));
        } catch (IllegalArgumentException ignored) { }

        if (!CoreApi.has("area-flags")) return;
        try {
            // offered and pluginFlagLink are assigned only after registering succeeded; on failure
            // offered stays NONE and offeredFlags returns an empty list.
            PluginFlagLink link = PluginFlagLink.register(this, core, pluginFlags);
            pluginFlagLink = link;
            offered = link;
        } catch (RuntimeException | LinkageError failure) {
            getLogger().log(Level.WARNING,
                    "Plugin flags not registered; the features of other plugins stay allowed everywhere", failure);
        }
    }

    private org.bukkit.plugin.PluginManager pm() {
        return getServer().getPluginManager();
    }

    /** The plug-in flags on offer; empty when they cannot be read. */
    java.util.List<PluginFlagGuard.Offered> offeredFlags() {
        // Failures while reading the offer, including LinkageError from Core classes that are
        // missing, collapse to an empty list, so callers show no plug-in flags instead of failing.
        try {
            return offered.offered();
        } catch (RuntimeException | LinkageError failure) {
            return java.util.List.of();
        }
    }

    /**
     * Resolves a text for the reader through Core's Lang; falls back to the text itself when
     * that fails.
     */
    String resolveText(org.bukkit.command.CommandSender reader, String text) {
        // Null becomes an empty string, so callers can use the result without checks.
        if (text == null) return "";
        try {
            return core.lang().resolve(reader, text);
        } catch (RuntimeException failure) {
            return text;
        }
    }

    /** The current plug-in rules. */
    PluginRules pluginRules() {
        return pluginFlags.rules();
    }

    /** The plug-in flag guard itself. */
    PluginFlagGuard pluginFlags() {
        return pluginFlags;
    }

    /**
     * Loads plugin-flags.yml, or keeps the last rules when the file cannot be read.
     *
     * <p>Called whenever the areas are loaded, so /protect reload also picks up a fixed file.</p>
     */
    private void loadPluginRules() {
        // The load runs first; blocked() then tells whether its result must be ignored.
        PluginRules loaded = pluginStore.load();
        if (pluginStore.blocked() != null) {
            getLogger().severe(pluginStore.blocked());
            getLogger().severe("plugin-flags.yml will not be written until it is fixed; "
                    + "use /protect reload after fixing it.");
            // Returning without calling pluginFlags.rules keeps the rules that were in use before.
            return;
        }
        pluginFlags.rules(loaded);
    }

    /** Saves the plug-in rules file, takes the rules over and refreshes the panels. */
    private boolean commitPluginRules(org.bukkit.command.CommandSender sender, PluginRules next) {
        // Equal rules need no save and count as done; remove and rename rely on this when the area
        // had no plug-in rules.
        if (next.equals(pluginFlags.rules())) return true;
        try {
            // Saved before the guard takes the rules, so the guard never enforces rules that are
            // not on disk.
            pluginStore.save(next);
        } catch (IOException failure) {
            // A null sender, as remove and rename pass, only gets the log line.
            if (sender != null) lang.send(sender, "save-refused", "reason", failure.getMessage());
            getLogger().warning("Cannot save plugin-flags.yml: " + failure.getMessage());
            return false;
        }
        pluginFlags.rules(next);
        if (panels != null) panels.refreshAll();
        return true;
    }

    /** Sets one plug-in flag of a subject, for the menu and the command. */
    boolean setPluginFlag(org.bukkit.command.CommandSender sender, String scope, String subject,
                          String key, FlagState state) {
        // Invalid keys or subjects return false without a message and without touching the file;
        // the caller decides what to tell.
        if (!PluginRules.validKey(key) || !Subject.valid(subject)) return false;
        return commitPluginRules(sender, pluginFlags.rules().with(scope, subject, key, state));
    }

    /**
     * Undoes what onEnable set up: the plug-in flag link and edit guard are closed, the PvP policy
     * is unregistered, border displays stop and online players get back what areas changed. Each
     * step checks its own field for null, since onEnable may have returned before creating it, and
     * every step swallows its own failure so the next still runs.
     */
    @Override
    public void onDisable() {
        if (pluginFlagLink != null) {
            try { pluginFlagLink.close(); } catch (Exception ignored) { }
            pluginFlagLink = null;
            // offered goes back to NONE so offeredFlags cannot reach a closed link.
            offered = PluginFlagGuard.Source.NONE;
        }
        if (editGuard != null) {
            try { editGuard.close(); } catch (Exception ignored) { }
            editGuard = null;
        }
        try {
            // The PvP policy is removed by the id vystormprotect-areas; failures, including
            // missing Core classes, are ignored.
            if (core != null) core.runtime().combat().unregister(this, "vystormprotect-areas");
        } catch (RuntimeException | LinkageError ignored) { }
        if (border != null) border.stopAll();
        // Give players back what areas changed: once disabled, nothing would undo it.
        if (rules != null) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                try {
                    rules.restore(p);
                } catch (RuntimeException failure) {
                    getLogger().log(Level.WARNING,
                            "Could not give " + p.getName() + " back what an area changed", failure);
                }
            }
        }
    }

    API core() { return core; }
    Lang lang() { return lang; }
    Guard guard() { return guard; }
    ProtectPanels panels() { return panels; }

    /** True when the server owner switched this part on. Before the switches are read, everything is on. */
    boolean on(Feature feature) {
        // switches is volatile and can be replaced by a config reload, so it is read once into a
        // local for both the null check and the lookup.
        Feature.Switches s = switches;
        return s == null || s.on(feature);
    }

    /**
     * Reads the switches from config.yml.
     *
     * <p>A file with a YAML error is left unchanged: the last working settings stay in use, or
     * the defaults when none were loaded yet.</p>
     */
    void loadSettings() {
        // The file is checked before reloadConfig, so with a broken file getConfig() is not reread
        // and keeps its last contents.
        configProblem = YamlCheck.problem(new File(getDataFolder(), "config.yml"));
        if (configProblem != null) {
            getLogger().severe("config.yml has a YAML error at " + configProblem + ". "
                    + "The file was left unchanged; "
                    + (configLoaded
                    ? "the last working settings stay in use."
                    : "the default settings are used."));
            // A first load continues past a broken file, so switches is set and never left null
            // after onEnable.
            if (configLoaded) return;
        } else {
            reloadConfig();
        }
        // Set even on that broken first load, so any later broken file keeps the settings in use
        // instead of reading again.
        configLoaded = true;
        // before is null on the first call, so the two refresh steps below only run on later
        // loads.
        Feature.Switches before = switches;
        switches = Feature.Switches.read(getConfig());
        // Changed switches can change the commands on offer.
        if (before != null && !before.equals(switches) && core != null) {
            try { core.command().refresh(); } catch (RuntimeException ignored) { }
        }
        // Changed switches can change what the area rules do to online players.
        if (before != null && !before.equals(switches) && rules != null) {
            for (Player p : Bukkit.getOnlinePlayers()) rules.refresh(p);
        }
        // A running border display stops when its switch goes off.
        if (border != null && !on(Feature.BORDER)) border.stopAll();
    }

    /**
     * Offers the switches and ranges in the config editor of Core.
     *
     * <p>Optional: without the editor the file keeps working, it just has no switches to click.</p>
     */
    private void registerSettings() {
        // config.register hands Core loadSettings to call, so edits made in Core's editor go
        // through the same path as /protect reload.
        try {
            var config = core.settings().config();
            config.register(this, "config.yml", this::loadSettings);
            for (Feature f : Feature.values()) {
                config.feature(this, f.path, lang.ref(f.label()), lang.ref(f.description()));
            }
            // Settings without a feature of their own.
            for (String path : Feature.PLAIN) {
                config.feature(this, path, lang.ref(Feature.plainLabel(path)),
                        lang.ref(Feature.plainDescription(path)));
            }
            // These bounds are the same ones maxRadius, managerRadius, borderSeconds and the
            // Host's fallGraceSeconds clamp to.
            config.range(this, "limits.max-radius", 1, Area.MAX_RADIUS, 1);
            config.range(this, "limits.manager-max-radius", 1, Area.MAX_RADIUS, 1);
            config.range(this, "border-display.seconds", 2, 60, 1);
            config.range(this, "flight.fall-grace-seconds", 0, 60, 1);
        } catch (RuntimeException failure) {
            // Older Core: the editor is missing, the plug-in works without it.
            getLogger().fine("Config editor not registered: " + failure);
        }
    }

    /** Largest radius an area may have, from limits.max-radius (1 to 4096). */
    int maxRadius() {
        // A missing key gives 4096; 0 or a negative value becomes 1, and 10000 becomes 4096.
        return Math.clamp(getConfig().getInt("limits.max-radius", Area.MAX_RADIUS), 1, Area.MAX_RADIUS);
    }

    /** Largest radius for area managers, from limits.manager-max-radius, at most {@link #maxRadius()}. */
    int managerRadius() {
        // The upper bound follows maxRadius: with max-radius 200 and manager-max-radius 500,
        // managers get 200; a missing key gives 128.
        return Math.clamp(getConfig().getInt("limits.manager-max-radius", MANAGER_RADIUS), 1, maxRadius());
    }

    /** Seconds a border stands after "Show area" was clicked. */
    int borderSeconds() {
        // A missing key gives 10 seconds; 1 becomes 2 and 90 becomes 60.
        return Math.clamp(getConfig().getInt("border-display.seconds", 10), 2, 60);
    }

    /** Registers the plug-in's admin module; optional when Core's admin side is missing. */
    private void registerAdmin() {
        // Each action names the permission it needs; all need ADMIN except bypass, which needs
        // BYPASS.
        try {
            core.admin().register(this, new AdminModule("protect", lang.ref("admin.title"),
                    getName(), "protect", ADMIN, "protect", java.util.List.of(
                    new AdminAction("list", lang.ref("admin.list"), ADMIN, "list", "", "", false),
                    new AdminAction("info", lang.ref("admin.info"), ADMIN, "info", "<area>", "spawn", false),
                    new AdminAction("spawn", lang.ref("admin.spawn"), ADMIN, "spawn", "<radius>", "32", true),
                    new AdminAction("bypass", lang.ref("admin.bypass"), BYPASS, "bypass", "", "", false),
                    new AdminAction("reload", lang.ref("admin.reload"), ADMIN, "reload", "", "", true))));
        } catch (RuntimeException failure) {
            // The admin module is optional.
            getLogger().fine("Admin module not registered: " + failure);
        }
    }

    /**
     * An unmodifiable snapshot, so callers cannot reach the map behind commit.
     */
    Collection<Area> areas() { return List.copyOf(areas.values()); }

    /**
     * Lower-cases the name before the lookup, so Spawn and spawn find the same area; null gives
     * null.
     */
    Area area(String name) { return name == null ? null : areas.get(name.toLowerCase(Locale.ROOT)); }

    /**
     * A new list of the names in map order, which callers may change freely.
     */
    List<String> names() { return new ArrayList<>(areas.keySet()); }

    /**
     * Reloads the areas, the shared groups and the public regions from the file and reports the
     * outcome to the reporter. With a YAML error the areas loaded before stay in use.
     */
    void loadAreas(org.bukkit.command.CommandSender reporter) {
        // Plug-in rules load first and independently; a blocked plugin-flags.yml does not stop the
        // areas from loading.
        loadPluginRules();
        AreaStore.Loaded loaded = store.load();
        for (String problem : loaded.problems()) getLogger().severe(problem);
        if (!loaded.problems().isEmpty()) {
            getLogger().severe("areas.yml will not be written until it is fixed; "
                    + "use /protect reload after fixing it.");
        }
        // A broken file hands back nothing. Taking that over while the server runs would
        // erase every area; the areas already loaded keep running and the problem is reported.
        if (loaded.problems().size() == 1 && loaded.areas().isEmpty()
                && store.blocked() != null && store.blocked().contains("YAML error")
                && !(areas.isEmpty() && groups.isEmpty() && publics.isEmpty())) {
            // Only this narrow case keeps memory: exactly one problem, nothing loaded, the store
            // reporting a YAML error, and areas, shared groups or public regions already in
            // memory. On the first start all are empty, so even a broken file is taken over, as
            // empty.
            getLogger().severe("The areas loaded before stay in use.");
        } else {
            // areas, groups and publics are replaced together, so memory never mixes two files.
            areas.clear();
            for (Area a : loaded.areas()) areas.put(a.name(), a);
            groups.clear();
            groups.putAll(loaded.groups());
            publics.clear();
            publics.putAll(loaded.publics());
            // stampAreas may save at once, which runs commit and apply inside it; apply then runs
            // once more below.
            stampAreas();
        }
        // apply runs in both branches, so /protect reload also republishes and refreshes players
        // when the old areas are kept.
        apply();
        // The reply counts the areas in memory, which after a kept-old load are the old ones,
        // while the problem count comes from the failed load.
        if (reporter != null) {
            if (loaded.problems().isEmpty()) {
                lang.send(reporter, "reloaded", "count", areas.size());
            } else {
                lang.send(reporter, "reload-problems", "count", loaded.problems().size(),
                        "first", loaded.problems().getFirst());
            }
        }
    }

    /**
     * Gives areas without an age one, so the rule that the older area wins ties has something to
     * count with, and saves the result once.
     */
    private void stampAreas() {
        // Each stamped area is looked up by name in areas to compare its created number, so stamp
        // must return the same names it was given.
        java.util.List<Area> stamped = AreaIndex.stamp(areas.values());
        java.util.Map<String, Area> next = new java.util.LinkedHashMap<>();
        boolean changed = false;
        for (Area a : stamped) {
            next.put(a.name(), a);
            changed |= a.created() != areas.get(a.name()).created();
        }
        // No number changed: no save and no log line.
        if (!changed) return;
        // Saved through commit as the console, so rights and limits are checked as for any edit; a
        // new map is passed because commit edits the map it is given.
        if (commit(org.bukkit.Bukkit.getConsoleSender(), new java.util.LinkedHashMap<>(next))) {
            getLogger().info("Areas numbered by age once (older wins at equal priority); saved in areas.yml.");
        } else {
            // The save was refused: keep the numbers in memory and let the next save write them out.
            areas.clear();
            areas.putAll(next);
        }
    }

    /** The next unused {@code created} number, so a new area is younger than all others. */
    int nextCreated() {
        // Starts at 0, so with no areas, or only unnumbered ones, the first number is 1; with
        // created 3 and 7 it returns 8.
        int max = 0;
        for (Area a : areas.values()) max = Math.max(max, a.created());
        return max + 1;
    }

    /**
     * Tells the sender about every overlap the saved area now loses that it did not lose before.
     *
     * @param before what was there before, null when the area is new
     * @param after  what was saved
     */
    void tellOverlaps(org.bukkit.command.CommandSender sender, Area before, Area after) {
        // No sender, or no saved area to compare, means nothing to report.
        if (sender == null || after == null) return;
        // Names the areas before already lost to; those losses are not repeated.
        java.util.Set<String> losing = new java.util.HashSet<>();
        if (before != null) {
            for (AreaIndex.Overlap o : AreaIndex.overlaps(before, areas.values())) {
                if (!o.wins()) losing.add(o.other().name());
            }
        }
        // Example: before lost to market; after loses to market and castle; only castle is
        // reported. Both lists are computed against the areas as they are after the commit.
        for (AreaIndex.Overlap o : AreaIndex.overlaps(after, areas.values())) {
            // Already lost before the change: not reported again.
            if (o.wins() || losing.contains(o.other().name())) continue;
            lang.send(sender, "overlap-older",
                    "area", after.name(), "other", o.other().name(),
                    "reason", overlapReason(sender, after, o));
        }
    }

    String overlapReason(org.bukkit.command.CommandSender reader, Area self, AreaIndex.Overlap o) {
        return overlapReason(lang, reader, self, o);
    }

    /** Why an overlap is decided the way it is: by priority, or by age. */
    static String overlapReason(Lang lang,
                                org.bukkit.command.CommandSender reader, Area self, AreaIndex.Overlap o) {
        // Age decides when priorities are equal; that message carries no number.
        if (!o.byPriority()) return lang.plain(reader, "overlap.older");
        // The priority shown is the winner's: self's when self wins, otherwise the other area's.
        int priority = o.wins() ? self.priority() : o.other().priority();
        return lang.plain(reader, "overlap.priority", "priority", priority);
    }

    /** Rebuilds the index, registers nodes, publishes the areas and refreshes players and panels. */
    void apply() {
        // Seconds, the unit of every access end in this class.
        long now = System.currentTimeMillis() / 1000L;
        // The index is built first, so every step below and every protection check from now on
        // sees the new areas.
        guard.index(AreaIndex.of(areas.values(), groups, now, publics));
        // Computed from the same now as the index, so checkEnds fires at the first end that lies
        // after this state.
        nextEnd = nextEnd(areas.values(), groups.values(), now);
        // New groups and areas get their nodes before refreshViews reads players' permissions.
        registerNodes();
        refreshViews();
        publish();
        // A new or reshaped area can now contain players who never crossed its border.
        reevaluate();
        // Area rules may have changed for online players.
        if (rules != null) {
            for (Player p : Bukkit.getOnlinePlayers()) rules.refresh(p);
        }
        if (panels != null) panels.refreshAll();
    }

    /** The first moment access ends among all areas and shared groups, or 0 when none does. */
    static long nextEnd(Collection<Area> all, Collection<Group> globals, long now) {
        // 0 means no end; a positive t replaces next when next is unset or later. Example: areas
        // ending at 500 and 300 and groups with no end give 300.
        long next = 0;
        for (Area a : all) {
            long t = a.nextEnd(now);
            if (t > 0 && (next == 0 || t < next)) next = t;
        }
        for (Group g : globals) {
            long t = g.nextEnd(now);
            if (t > 0 && (next == 0 || t < next)) next = t;
        }
        return next;
    }

    /** Re-applies the areas once the earliest access has ended. */
    void checkEnds() {
        // Read once, because apply can replace the volatile value at any time.
        long end = nextEnd;
        // 0 means nothing ends; otherwise it waits until the clock reaches the end second. apply
        // recomputes nextEnd, so each end triggers one apply.
        if (end <= 0 || System.currentTimeMillis() / 1000L < end) return;
        apply();
    }

    /** Tells a player how long the timed group access he holds in each area still runs. */
    void tellAccess(Player p) {
        // Only groups of the areas are scanned. A group counts when its end lies in the future and
        // the player is still listed; an until of 0 (forever) is never after now, so lasting
        // access is not reported.
        long now = System.currentTimeMillis() / 1000L;
        for (Area a : areas.values()) {
            for (Group g : a.groups()) {
                long until = g.until(p.getUniqueId());
                if (until <= now || !g.players().containsKey(p.getUniqueId())) continue;
                lang.send(p, "access-left", "area", a.name(), "time", duration(p, until - now));
            }
        }
    }

    /** A duration as days, hours or minutes (at least one minute). */
    String duration(org.bukkit.command.CommandSender reader, long seconds) {
        // Whole units rounded down: 90000 s is 1 day, 7200 s is 2 hours, and 30 s still shows as 1
        // minute.
        if (seconds >= 86_400) return lang.plain(reader, "duration.days", "n", seconds / 86_400);
        if (seconds >= 3_600) return lang.plain(reader, "duration.hours", "n", seconds / 3_600);
        return lang.plain(reader, "duration.minutes", "n", Math.max(1, seconds / 60));
    }

    /** The shared groups, for the panels. */
    Map<String, Group> groups() { return Map.copyOf(groups); }

    /** Looks up a shared group by name. */
    Group globalGroup(String name) {
        // Lower-cases like area(); null gives null.
        return name == null ? null : groups.get(name.toLowerCase(Locale.ROOT));
    }

    /** Every permission node the groups mention. */
    Set<String> groupNodes() {
        // Collects from shared groups, area groups and public-region groups; an empty permission
        // means the group has no node, so it is skipped.
        Set<String> out = new HashSet<>();
        for (Group g : groups.values()) if (!g.permission().isEmpty()) out.add(g.permission());
        for (Area a : areas.values()) {
            for (Group g : a.groups()) if (!g.permission().isEmpty()) out.add(g.permission());
        }
        for (PublicRegion r : publics.values()) {
            for (Group g : r.groups().values()) {
                if (!g.permission().isEmpty()) out.add(g.permission());
            }
        }
        return out;
    }

    /** Which of the given nodes a player holds, and which flags he bypasses. */
    static PlayerView viewOf(org.bukkit.permissions.Permissible p, Set<String> nodes) {
        // Only the given nodes are tested, so the view holds just the group nodes that matter.
        Set<String> held = new HashSet<>();
        for (String n : nodes) if (p.hasPermission(n)) held.add(n);
        // A flag is also bypassed when its parent flag is.
        boolean[] bypass = new boolean[Flag.values().length];
        // A parent's entry is read while its children are computed, so a parent passes its bypass
        // down only when its constant is declared before the child's. With a chain A to B to C in
        // that order, holding A's bypass node bypasses all three.
        for (Flag f : Flag.values()) {
            bypass[f.ordinal()] = p.hasPermission(PlayerView.bypassNode(f))
                    || (f.parent() != null && bypass[f.parent().ordinal()]);
        }
        return new PlayerView(held, bypass);
    }

    /** Re-reads the group permissions and area limits of all online players. */
    void refreshViews() {
        // Nothing to refresh before the Guard exists.
        if (guard == null) return;
        // The node set is built once per pass, not once per player.
        Set<String> nodes = groupNodes();
        for (Player p : Bukkit.getOnlinePlayers()) {
            guard.view(p.getUniqueId(), viewOf(p, nodes));
            // The limit is cached so areaLimit can still answer for players who went offline.
            areaLimits.put(p.getUniqueId(), Limits.areas(p));
        }
    }

    /** The last known area limit per player. */
    private final Map<UUID, Limits.Limit> areaLimits = new ConcurrentHashMap<>();
    /**
     * Set once in onEnable from CoreApi.has; picker() needs it before asking PeoplePicker.
     */
    private boolean picker;
    /** The player the last {@code -p} subject resolved to, for the name stored with a player flag. */
    private Member lastResolved;

    /** The limit on areas for a player who is online, otherwise the last known one. */
    Limits.Limit areaLimit(UUID id) {
        Player p = id == null ? null : Bukkit.getPlayer(id);
        // An online player's limit is read fresh and cached; an offline one gets the cached value,
        // or null when he was not seen since the plug-in started.
        if (p != null) {
            Limits.Limit l = Limits.areas(p);
            areaLimits.put(id, l);
            return l;
        }
        return areaLimits.get(id);
    }

    private void registerNode(String node, String description) {
        org.bukkit.plugin.PluginManager pm = getServer().getPluginManager();
        // Null, empty or already-known nodes are skipped, so apply can call this on every change.
        if (node == null || node.isEmpty() || pm.getPermission(node) != null) return;
        try {
            // Default FALSE: nobody, not even an operator, holds a group or manage node unless it
            // is granted.
            pm.addPermission(new org.bukkit.permissions.Permission(node, description,
                    org.bukkit.permissions.PermissionDefault.FALSE));
        } catch (IllegalArgumentException ignored) {
            // Already registered.
        }
    }

    /** A bypass node per flag, then the right nodes. */
    private void registerBypassNodes() {
        // One node per flag from PlayerView.bypassNode, registered with default FALSE through
        // registerNode.
        for (Flag f : Flag.values()) {
            registerNode(PlayerView.bypassNode(f),
                    "Vystorm Protect: the flag " + f.key + " never applies to this player");
        }
        registerRightNodes();
    }

    /** Registers the edit right nodes and their parent nodes, once each. */
    private void registerRightNodes() {
        org.bukkit.plugin.PluginManager pm = getServer().getPluginManager();
        // Leaves marked admin-grade default to operators, all others to everyone.
        for (SetRights.Node n : SetRights.leaves()) {
            if (pm.getPermission(n.node()) != null) continue;
            try {
                pm.addPermission(new org.bukkit.permissions.Permission(n.node(), n.description(),
                        n.adminGrade() ? org.bukkit.permissions.PermissionDefault.OP
                                : org.bukkit.permissions.PermissionDefault.TRUE));
            } catch (IllegalArgumentException ignored) {
                // Already registered.
            }
        }
        // Parents are added after the leaves, each listing its children as true, so granting a
        // parent grants every listed leaf.
        for (var e : SetRights.parents().entrySet()) {
            if (pm.getPermission(e.getKey()) != null) continue;
            Map<String, Boolean> children = new java.util.LinkedHashMap<>();
            for (String c : e.getValue()) children.put(c, Boolean.TRUE);
            try {
                pm.addPermission(new org.bukkit.permissions.Permission(e.getKey(),
                        SetRights.parentText(e.getKey()), org.bukkit.permissions.PermissionDefault.FALSE, children));
            } catch (IllegalArgumentException ignored) { }
        }
    }

    /** Registers all group nodes and the manage node of every area with Bukkit. */
    private void registerNodes() {
        // Runs on every apply and only adds nodes, never removes any.
        for (String n : groupNodes()) registerNode(n, "Vystorm Protect group");
        for (Area a : areas.values()) {
            registerNode(manageNode(a.name()), "Vystorm Protect: manage the area " + a.name());
        }
    }

    /** The node that grants the right to manage a single area. */
    static String manageNode(String area) { return "vystormprotect.manage." + area; }

    /** Commits new shared groups together with the current areas. */
    boolean commitGroups(org.bukkit.command.CommandSender sender, Map<String, Group> next) {
        // The areas are copied because commit edits the map it is given.
        return commit(sender, new LinkedHashMap<>(areas), new LinkedHashMap<>(next));
    }

    /** Changes one shared group, then saves. */
    boolean changeGroup(org.bukkit.command.CommandSender sender, String name, UnaryOperator<Group> change) {
        Group g = globalGroup(name);
        if (g == null) {
            lang.send(sender, "unknown-group", "group", name);
            return false;
        }
        Group next = change.apply(g);
        // A null result refuses and gives false; an unchanged group is done and gives true without
        // a save.
        if (next == null || next.equals(g)) return next != null;
        Map<String, Group> copy = new LinkedHashMap<>(groups);
        copy.put(g.name(), next);
        return commitGroups(sender, copy);
    }

    /** Creates a shared group from a preset ("builder" when none is given). */
    boolean createGroup(org.bukkit.command.CommandSender sender, String name, String preset) {
        String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        if (!Area.validName(n)) {
            lang.send(sender, "bad-name");
            return false;
        }
        if (groups.containsKey(n) || "builder".equals(n) || "manager".equals(n)) {
            // The built-in group names are refused like an existing group.
            lang.send(sender, "group-exists", "group", n);
            return false;
        }
        Map<String, Group> copy = new LinkedHashMap<>(groups);
        copy.put(n, Group.create(n, preset == null ? "builder" : preset));
        if (!commitGroups(sender, copy)) return false;
        lang.send(sender, "group-created", "group", n, "node", Group.defaultPermission(n));
        return true;
    }

    /** Removes a shared group and detaches it from every area it is attached to. */
    boolean deleteGroup(org.bukkit.command.CommandSender sender, String name) {
        Group g = globalGroup(name);
        if (g == null) {
            lang.send(sender, "unknown-group", "group", name);
            return false;
        }
        Map<String, Group> copy = new LinkedHashMap<>(groups);
        copy.remove(g.name());
        // Every area that lists the group as attached gets a list without it, so no area refers to
        // a deleted group; areas and groups are then saved in one commit.
        Map<String, Area> next = new LinkedHashMap<>();
        for (Area a : areas.values()) {
            next.put(a.name(), a.extra().attached().contains(g.name())
                    ? a.withAttached(a.extra().attached().stream().filter(x -> !x.equals(g.name())).toList())
                    : a);
        }
        if (!commit(sender, next, copy)) return false;
        lang.send(sender, "group-deleted", "group", g.name());
        return true;
    }

    /** Shows a line once; {@code where} is "actionbar", "title" or anything else for chat. */
    void say(org.bukkit.entity.Player p, String text, String where) {
        var t = net.kyori.adventure.text.Component.text(text);
        // A null where is treated as chat.
        switch (where == null ? "" : where) {
            case "actionbar" -> core.compat().platform().sendActionBar(p, t);
            // Fade-in, stay and fade-out in ticks: 5, 50 and 10.
            case "title" -> p.sendTitle(text, "", 5, 50, 10);
            default -> core.compat().platform().sendMessage(p, t);
        }
    }

    /** Publishes the areas as Core regions, one sync per area kind. */
    private void publish() {
        // A failure is only logged; the Guard index that apply rebuilt before this call keeps
        // protecting the areas.
        try {
            RegionService regions = core.area().regions();
            // One sync per kind with the areas RegionPublisher selects for it. The world lookup
            // gives null for worlds that are not loaded, and onWorldLoad publishes again when such
            // a world appears.
            for (String kind : Area.KINDS) {
                regions.sync(this, kind, RegionPublisher.regions(areas.values(),
                        w -> { World world = Bukkit.getWorld(w); return world == null ? null : world.getUID(); },
                        kind));
            }
        } catch (RuntimeException failure) {
            getLogger().log(Level.WARNING, "Areas not published as Core regions", failure);
        }
    }

    /**
     * Saves a new area set, takes it over on success, and reports the outcome.
     *
     * <p>Returns true only when the new state is now in effect and in areas.yml.</p>
     */
    boolean commit(org.bukkit.command.CommandSender sender, Map<String, Area> next) {
        // The groups are copied because commit edits the maps it is given.
        return commit(sender, next, new LinkedHashMap<>(groups));
    }

    /** As above, with new shared groups. */
    boolean commit(org.bukkit.command.CommandSender sender,
                    Map<String, Area> next, Map<String, Group> nextGroups) {
        // Likewise a copy of the public regions.
        return commit(sender, next, nextGroups, new LinkedHashMap<>(publics));
    }

    /**
     * The full commit that every edit ends in. The steps run in a fixed order: rights, removing
     * public regions at defaults, area limits, dropping expired access, saving, and only after a
     * successful save swapping the maps and calling apply. Each refusal returns false after
     * telling the sender and leaves memory and file as they were. It edits the maps it is given
     * through removeIf and replaceAll, so callers pass copies, never the live fields.
     */
    boolean commit(org.bukkit.command.CommandSender sender,
                    Map<String, Area> next, Map<String, Group> nextGroups,
                    Map<String, PublicRegion> nextPublics) {
        // The sender must hold the rights for every part of the change.
        SetRights.Denial denied = SetRights.check(sender, areas, next, groups, nextGroups,
                Limits.radiusCap(sender, maxRadius(), managerRadius()));
        // Public-region rights are only checked once the area and group changes passed.
        if (denied == null) denied = SetRights.checkPublic(sender, publics, nextPublics);
        if (denied != null) {
            SetRights.tell(lang, sender, denied);
            return false;
        }
        // Public regions at their defaults decide nothing, so they are not saved.
        nextPublics.values().removeIf(PublicRegion::isDefault);
        // Players over their area limit stop the change.
        Limits.Over over = Limits.overLimit(areas, next, this::areaLimit,
                System.currentTimeMillis() / 1000L);
        if (over != null) {
            lang.send(sender, "limit.areas-full", "player", over.name(),
                    "max", over.limit().value(), "node", over.limit().node());
            return false;
        }
        long now = System.currentTimeMillis() / 1000L;
        // Expired memberships and group entries are dropped before saving, so file and memory hold
        // only access that still runs.
        next.replaceAll((k, a) -> a.withoutExpired(now));
        nextGroups.replaceAll((k, g) -> g.withoutExpired(now));
        try {
            // AreaStore.Refused carries a reason the sender is shown; other IO failures get a
            // generic message and a log line.
            store.save(next.values(), nextGroups, nextPublics.values());
        } catch (AreaStore.Refused refused) {
            lang.send(sender, "save-refused", "reason", refused.getMessage());
            return false;
        } catch (IOException failure) {
            lang.send(sender, "save-failed");
            getLogger().warning("Cannot save areas.yml: " + failure.getMessage());
            return false;
        }
        // Memory changes only after the save worked, so a failed save never leaves the server
        // running a state that is not on disk.
        areas.clear();
        areas.putAll(next);
        groups.clear();
        groups.putAll(nextGroups);
        publics.clear();
        publics.putAll(nextPublics);
        apply();
        return true;
    }

    /** Edits one area and commits. */
    boolean change(org.bukkit.command.CommandSender sender, String name, UnaryOperator<Area> change) {
        Area a = area(name);
        if (a == null) {
            lang.send(sender, "unknown-area", "area", name);
            return false;
        }
        Area next = change.apply(a);
        // A null result from the operator refuses and gives false; an equal area means nothing to
        // do and gives true without a save.
        if (next == null || next.equals(a)) return next != null;
        Map<String, Area> copy = new LinkedHashMap<>(areas);
        copy.put(a.name(), next);
        if (!commit(sender, copy)) return false;
        // Placement or priority changed: report overlaps the area now loses.
        if (!a.world().equals(next.world()) || a.x() != next.x() || a.z() != next.z()
                || a.radius() != next.radius() || a.shape() != next.shape()
                || a.heightLimited() != next.heightLimited()
                || a.minY() != next.minY() || a.maxY() != next.maxY()
                || a.priority() != next.priority()) {
            // The area is read again after the commit, because commit may have dropped expired
            // entries from next.
            tellOverlaps(sender, a, area(next.name()));
        }
        return true;
    }

    /** Adds an area and commits. */
    boolean add(org.bukkit.command.CommandSender sender, Area a) {
        // An area without an age gets the next number.
        Area numbered = a.created() > 0 ? a : a.withCreated(nextCreated());
        Map<String, Area> copy = new LinkedHashMap<>(areas);
        copy.put(numbered.name(), numbered);
        if (!commit(sender, copy)) return false;
        // before is null, so every overlap the new area loses is reported.
        tellOverlaps(sender, null, area(numbered.name()));
        return true;
    }

    /** Removes an area and commits. */
    boolean remove(org.bukkit.command.CommandSender sender, String name) {
        Map<String, Area> copy = new LinkedHashMap<>(areas);
        // The name is used as given, without lower-casing, so callers pass the stored name.
        if (copy.remove(name) == null) {
            lang.send(sender, "unknown-area", "area", name);
            return false;
        }
        if (!commit(sender, copy)) return false;
        // The plug-in rules of the removed area go with it.
        commitPluginRules(null, pluginFlags.rules().without(PluginRules.area(name)));
        return true;
    }

    /**
     * True when a Core region of one of the given kinds that is not one of this plug-in's areas
     * covers the block; false on any failure.
     */
    private boolean yieldCovers(World world, int x, int y, int z, java.util.List<String> kinds) {
        // Areas this plug-in published are skipped through RegionPublisher.areaOf, so only foreign
        // regions of the listed kinds count.
        try {
            for (Region r : core.area().regions().at(world.getUID(), x, y, z)) {
                if (kinds.contains(r.kind()) && RegionPublisher.areaOf(r) == null) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            // Any Core failure counts as not covered, so the area's own rules apply.
            return false;
        }
    }

    /** Writes the "protected" line at most once a second. */
    void notice(Player player) {
        // The key is read on every call, so switching deny-message off takes effect after a config
        // reload.
        if (!getConfig().getBoolean("deny-message", true)) return;
        long now = System.currentTimeMillis();
        Long last = lastNotice.get(player.getUniqueId());
        // Example: notices at 0 ms and 600 ms: the second is dropped; one at 1200 ms is shown.
        if (last != null && now - last < 1000) return;
        lastNotice.put(player.getUniqueId(), now);
        lang.actionBar(player, "protected");
    }

    /** Whether entering/leaving this area is announced at all. */
    private boolean showsEntry(Area a) {
        if (a == null || !on(Feature.MESSAGES)) return false;
        // The area can switch its own entry messages off.
        return a.state(Flag.ENTRY_MESSAGES) != FlagState.DENY;
    }

    @EventHandler
    public void onEnter(RegionEnterEvent event) {
        // areaOf gives the area name for this plug-in's regions and null for every other region,
        // which is ignored.
        String name = RegionPublisher.areaOf(event.region());
        if (name == null) return;
        // The set is created on the first entry and is concurrent, like the ones reevaluate
        // stores.
        inside.computeIfAbsent(event.getPlayer().getUniqueId(), k -> ConcurrentHashMap.newKeySet()).add(name);
        // a is null when no area of that name is loaded; showsEntry then returns false and
        // rules.entered receives null.
        Area a = area(name);
        if (showsEntry(a)) {
            lang.actionBar(event.getPlayer(), guard.member(event.getPlayer(), a)
                    ? "entering-member" : "entering", "area", a.name());
        }
        if (rules != null) rules.entered(event.getPlayer(), a);
    }

    @EventHandler
    public void onLeave(RegionLeaveEvent event) {
        String name = RegionPublisher.areaOf(event.region());
        if (name == null) return;
        // No set means the player was never recorded inside, so there is nothing to remove.
        Set<String> set = inside.get(event.getPlayer().getUniqueId());
        if (set != null) set.remove(name);
        Area a = area(name);
        if (showsEntry(a)) lang.actionBar(event.getPlayer(), "leaving", "area", a.name());
        if (rules != null) rules.left(event.getPlayer(), a);
    }

    /**
     * Recomputes which areas every online player stands in, announces entries and exits the
     * change caused, and stores the result.
     */
    private void reevaluate() {
        // Unlike the events, this tests positions directly with a.contains, so it also catches
        // players a new or moved area now covers without any region event.
        for (Player p : Bukkit.getOnlinePlayers()) {
            Location l = p.getLocation();
            Set<String> now = new java.util.HashSet<>();
            for (Area a : areas.values()) {
                if (a.world().equals(l.getWorld().getName())
                        && a.contains(l.getBlockX(), l.getBlockY(), l.getBlockZ())) {
                    now.add(a.name());
                }
            }
            // Set.of() for players not recorded yet, so every area they stand in counts as
            // entered.
            Set<String> before = inside.getOrDefault(p.getUniqueId(), Set.of());
            for (String n : now) {
                if (!before.contains(n) && showsEntry(area(n))) {
                    lang.actionBar(p, guard.member(p, area(n)) ? "entering-member" : "entering", "area", n);
                }
            }
            for (String n : before) {
                if (!now.contains(n) && showsEntry(area(n))) {
                    lang.actionBar(p, "leaving", "area", n);
                }
            }
            // A new concurrent set replaces the old one instead of editing it.
            Set<String> set = ConcurrentHashMap.newKeySet();
            set.addAll(now);
            inside.put(p.getUniqueId(), set);
        }
    }

    /**
     * Reminds bypassing players that the bypass is on, or tells them they lost its permission.
     */
    private void remindBypass() {
        // Players who went offline are skipped.
        for (UUID id : guard.bypassing()) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            // The permission is checked each time, so losing it while bypassing is reported every
            // 40 ticks.
            lang.actionBar(p, p.hasPermission(BYPASS) ? "bypass-reminder" : "bypass-lost");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removes every per-player record; without this the maps would keep one entry for each
        // player ever seen.
        UUID id = event.getPlayer().getUniqueId();
        guard.forget(id);
        if (rules != null) rules.quit(event.getPlayer());
        inside.remove(id);
        lastNotice.remove(id);
        if (panels != null) panels.forget(id);
        if (border != null) border.stop(id);
    }

    /** Publishes the areas again when a world that holds one of them is loaded. */
    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        // One publish is enough because publish syncs every area; the loop only checks that the
        // loaded world holds one.
        for (Area a : areas.values()) {
            if (a.world().equals(event.getWorld().getName())) {
                publish();
                return;
            }
        }
    }

    /**
     * Whether a first-run hint should be shown at all.
     *
     * @param configOn   the config switch
     * @param areaCount  how many areas exist
     * @param admin      whether the player has the admin permission
     * @param dismissed  whether the player already turned it down
     */
    static boolean showHint(boolean configOn, int areaCount, boolean admin, boolean dismissed) {
        // All four must hold; a single existing area ends the hint for everyone.
        return configOn && areaCount == 0 && admin && !dismissed;
    }

    boolean hintFor(Player p) {
        return showHint(getConfig().getBoolean("first-run-hint", true),
                areas.size(), p.hasPermission(ADMIN), hintDismissed.contains(p.getUniqueId()));
    }

    /** Keeps the hint away from a player who turned it down. */
    void dismissHint(Player p) {
        hintDismissed.add(p.getUniqueId());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        // The permission view is set at once, before the next 100-tick refresh, so group rights
        // apply from the player's first action.
        guard.view(p.getUniqueId(), viewOf(p, groupNodes()));
        if (rules != null) rules.join(p);
        tellAccess(p);
        // hintFor is checked now and again when the delayed task runs.
        if (!hintFor(p)) return;
        // Two seconds later, so the hint is not lost among the join messages.
        core.tasks().of(this, "first-run-hint").later(40L, () -> {
            // Both checks again: an area may have been created or the hint dismissed meanwhile.
            if (p.isOnline() && hintFor(p)) sendHint(p);
        });
    }

    /** Two buttons in the chat: one opens the menu, one protects the spawn at once. */
    void sendHint(Player p) {
        var chat = core.message().chat();
        // The spawn button protects with radius 32; both buttons require ADMIN.
        core.compat().platform().sendMessage(p,
                lang.component(p, "hint.text")
                        .append(net.kyori.adventure.text.Component.space())
                        .append(chat.button(lang.ref("hint.open"), lang.ref("hint.open-hover"),
                                ADMIN, this::openMenu))
                        .append(net.kyori.adventure.text.Component.space())
                        .append(chat.buttonOnce(lang.ref("hint.spawn"), lang.ref("hint.spawn-hover"),
                                ADMIN, viewer -> protectSpawn(viewer, ProtectPanels.NEW_RADIUS))));
    }

    /** Asks for the spawn's radius in a dialog. */
    void askSpawnRadius(Player p) {
        // 32 is the suggested answer; the final predicate limits answers to a viewer who is online
        // and holds ADMIN.
        core.dialogs().prompt(this, p, lang.ref("prompt.spawn-title"), lang.ref("prompt.radius"), "32",
                text -> {
                    Integer r = number(text);
                    // Accepts 0 up to maxRadius; a text like abc is reported the same way as a
                    // number out of range.
                    if (r == null || r < 0 || r > maxRadius()) {
                        lang.send(p, "radius-range", "max", maxRadius());
                        return;
                    }
                    protectSpawn(p, r);
                }, () -> {}, viewer -> viewer.isOnline() && viewer.hasPermission(ADMIN));
    }

    /** Reads a whole number, or null when the text is none. */
    static Integer number(String text) {
        try {
            // Trims first, so " 42 " gives 42; null and x give null.
            return text == null ? null : Integer.parseInt(text.trim());
        } catch (NumberFormatException no) {
            return null;
        }
    }

    /** The world to set things up in: the player's own, or the first one for the console. */
    org.bukkit.World defaultWorld(org.bukkit.command.CommandSender sender) {
        if (sender instanceof Player p) return p.getWorld();
        // The console has no world of its own, so it uses the first world Bukkit lists; null only
        // when none is loaded.
        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().getFirst();
    }

    /** The spawn area of a world, if there is one. */
    static Area spawnIn(Collection<Area> all, String world) {
        // Goes through AreaIndex.of, so when a world has several spawn areas the first in the
        // index's order is returned.
        for (Area a : AreaIndex.of(all).areas()) {
            if (a.kind().equals("spawn") && a.world().equals(world)) return a;
        }
        return null;
    }

    /**
     * Which name the spawn area gets in a world.
     *
     * <p>Names are server-wide. When "spawn" belongs to another world, the name is
     * "spawn-" plus the world name, cut to 32 characters.</p>
     */
    String spawnName(String world) {
        // A world that already has a spawn area keeps that area's name, whatever it is.
        Area existing = spawnIn(areas.values(), world);
        if (existing != null) return existing.name();
        Area named = area("spawn");
        if (named != null && !named.world().equals(world)) {
            // Example: world "My Nether" while spawn belongs to another world: "spawn-my nether"
            // becomes "spawn-my-nether".
            String alt = ("spawn-" + world.toLowerCase(Locale.ROOT)).replaceAll("[^a-z0-9_-]", "-");
            return alt.length() > 32 ? alt.substring(0, 32) : alt;
        }
        return "spawn";
    }

    /**
     * Sets up an area at the world spawn with the spawn preset, or moves the existing one there.
     *
     * <p>The world is the sender's own, or the first world for the console.</p>
     */
    void protectSpawn(org.bukkit.command.CommandSender sender, int radius) {
        // Radius 0 is accepted.
        if (radius < 0 || radius > maxRadius()) {
            lang.send(sender, "radius-range", "max", maxRadius());
            return;
        }
        World world = defaultWorld(sender);
        if (world == null) {
            lang.send(sender, "no-world", "world", "-");
            return;
        }
        Location spawn = world.getSpawnLocation();
        String name = spawnName(world.getName());
        Area existing = area(name);
        boolean ok;
        // An existing spawn area is only moved to the spawn block and resized; a new one is a
        // circle with the spawn kind and preset.
        if (existing != null) {
            ok = change(sender, name, a -> a.withCentre(world.getName(), spawn.getBlockX(), spawn.getBlockZ())
                    .withRadius(radius));
        } else {
            ok = add(sender, Area.create(name, world.getName(), Shape.CIRCLE,
                    spawn.getBlockX(), spawn.getBlockZ(), radius, "spawn", Presets.of("spawn")));
        }
        if (ok) {
            // The reply is sent only after the commit succeeded and tells a move apart from a new
            // area.
            lang.send(sender, existing != null ? "spawn-moved" : "spawn-done",
                    "area", name, "radius", radius,
                    "x", spawn.getBlockX(), "z", spawn.getBlockZ(), "world", world.getName());
        }
    }

    /**
     * Explains why a name may not become an area.
     *
     * <p>{@code null} means the name is free and valid.</p>
     */
    static String nameProblem(String text, Collection<String> existing) {
        // Trims and lower-cases before checking, so " Spawn " collides with an existing spawn.
        String n = text == null ? "" : text.trim().toLowerCase(java.util.Locale.ROOT);
        if (!Area.validName(n)) return "bad-name";
        if (existing.contains(n)) return "exists";
        return null;
    }

    /** The next free default name, so that someone can press Enter right away. */
    static String nextName(Collection<String> existing) {
        // Example: with area-1 and area-3 taken, area-2 is offered.
        int i = 1;
        while (existing.contains("area-" + i)) i++;
        return "area-" + i;
    }

    /** Sets up a new protected area where the player stands and answers the player directly. */
    boolean create(Player p, String name, Integer radius) {
        // name.trim() requires a non-null name.
        String n = name.trim().toLowerCase(Locale.ROOT);
        String problem = nameProblem(n, names());
        if (problem != null) {
            lang.send(p, problem, "area", n);
            return false;
        }
        // A null radius means the default 32.
        int r = radius == null ? 32 : radius;
        if (r < 0 || r > maxRadius()) {
            lang.send(p, "radius-range", "max", maxRadius());
            return false;
        }
        Location l = p.getLocation();
        // The new area is a circle around the player's block with the safe kind and preset.
        if (!add(p, Area.create(n, l.getWorld().getName(), Shape.CIRCLE,
                l.getBlockX(), l.getBlockZ(), r, "safe", Presets.of("safe")))) return false;
        lang.send(p, "created", "area", n, "radius", r);
        return true;
    }

    /** Asks for the name of a new area at the player's position. */
    void newAreaHere(Player p) {
        // The dialog suggests the next free name; cancelling reopens the main menu.
        if (!p.hasPermission(ADMIN)) { lang.send(p, "no-permission"); return; }
        core.dialogs().prompt(this, p, lang.ref("menu.new"), lang.ref("prompt.new-name"),
                nextName(names()), text -> newAreaNamed(p, text),
                () -> panels.open(p),
                viewer -> viewer.isOnline() && viewer.hasPermission(ADMIN));
    }

    /** The part after the question: checks the name again and opens the new area's settings. */
    void newAreaNamed(Player p, String text) {
        // Checked again because the answer arrives later and the permission may have changed
        // meanwhile.
        if (!p.hasPermission(ADMIN)) { lang.send(p, "no-permission"); return; }
        String n = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        String problem = nameProblem(n, names());
        if (problem != null) {
            // A bad name becomes a notice shown in the reopened menu.
            panels.state().notice(p.getUniqueId(), lang.plain(p, problem, "area", n));
        } else if (create(p, n, 32)) {
            // Success jumps straight to the new area's settings page.
            panels.open(p, n, MenuState.Page.SETTINGS);
            return;
        }
        // A bad name and a failed create both end in the main menu.
        panels.open(p);
    }

    /** Renames an area while keeping everything else. */
    boolean rename(org.bukkit.command.CommandSender sender, String from, String to) {
        Area a = area(from);
        if (a == null) {
            lang.send(sender, "unknown-area", "area", from);
            return false;
        }
        // Normalised as in nameProblem; renaming to the same name is refused as existing, because
        // names() still holds it.
        String n = to == null ? "" : to.trim().toLowerCase(Locale.ROOT);
        String problem = nameProblem(n, names());
        if (problem != null) {
            lang.send(sender, problem, "area", n);
            return false;
        }
        // Keep the order.
        Map<String, Area> copy = new LinkedHashMap<>();
        // Rebuilds the map in order, putting the renamed area at the old position under its new
        // key.
        for (Map.Entry<String, Area> e : areas.entrySet()) {
            if (e.getKey().equals(a.name())) copy.put(n, a.withName(n));
            else copy.put(e.getKey(), e.getValue());
        }
        if (!commit(sender, copy)) return false;
        // The plug-in rules hang off the area name, so they follow the area.
        commitPluginRules(null, pluginFlags.rules()
                .renamed(PluginRules.area(a.name()), PluginRules.area(n)));
        lang.send(sender, "renamed", "area", a.name(), "name", n);
        return true;
    }

    /** The online players. */
    java.util.List<Player> online() {
        // A snapshot list of the players online now.
        return new java.util.ArrayList<>(Bukkit.getOnlinePlayers());
    }

    /**
     * Resolves a name or UUID to a player, as a builder.
     *
     * <p>A UUID counts only for a player who is online or has played before; a name counts for
     * an online player or a profile the server has cached. Otherwise the answer is null.</p>
     */
    Member resolve(String text) {
        if (text == null || text.isBlank()) return null;
        String t = text.trim();
        try {
            // Text that parses as a UUID takes this branch; the name branch is only reached
            // through the exception.
            UUID id = UUID.fromString(t);
            OfflinePlayer op = Bukkit.getOfflinePlayer(id);
            // Any random UUID would otherwise be accepted.
            if (!op.isOnline() && !op.hasPlayedBefore()) return null;
            return new Member(id, op.getName(), Member.Role.BUILDER);
        } catch (IllegalArgumentException notAnId) {
            // Online first: the live player's name decides.
            Player online = Bukkit.getPlayerExact(t);
            if (online != null) {
                return new Member(online.getUniqueId(), online.getName(), Member.Role.BUILDER);
            }
            // Only a cached profile; no lookup by name.
            OfflinePlayer cached = core.compat().platform().getOfflinePlayerIfCached(t);
            if (cached != null && cached.getUniqueId() != null) {
                // The typed text becomes the name when the cached profile has none.
                return new Member(cached.getUniqueId(),
                        cached.getName() == null ? t : cached.getName(), Member.Role.BUILDER);
            }
            return null;
        }
    }

    /** Sets or changes one member, keeping the end of an existing membership. */
    boolean addMember(org.bukkit.command.CommandSender sender, String name,
                      UUID id, String player, Member.Role role) {
        Area a = area(name);
        // Keeps an existing member's end second; a new member gets 0, forever.
        Member before = a == null ? null : a.members().get(id);
        return addMember(sender, name, id, player, role, before == null ? 0 : before.until());
    }

    /** Sets a member whose access ends at the given second (0 = forever). */
    boolean addMember(org.bukkit.command.CommandSender sender, String name,
                      UUID id, String player, Member.Role role, long until) {
        Area a = area(name);
        if (a == null) {
            lang.send(sender, "unknown-area", "area", name);
            return false;
        }
        // The limit of 256 only stops new members; an existing member can still be changed when
        // the area is full.
        if (!a.isMember(id) && a.members().size() >= Area.MAX_MEMBERS) {
            lang.send(sender, "members-full", "max", Area.MAX_MEMBERS);
            return false;
        }
        // The member is replaced as a whole, so role and end are set together.
        return change(sender, name, x -> x.withMember(new Member(id, player, role, until)));
    }

    /** Whether this Core can show the player picker. Asked on every press. */
    boolean picker() {
        // The field short-circuits without calling into Core.
        if (!picker) return false;
        try {
            // Errors from missing Core classes count as not available.
            return PeoplePicker.available(core);
        } catch (RuntimeException | LinkageError dropped) {
            return false;
        }
    }

    /**
     * Adds players to an area: with the player picker when there is one, otherwise, or when it
     * does not open, by asking for a name.
     */
    void addPlayers(Player p, String name) {
        if (picker()) {
            try {
                // On failure the warning is logged and the name dialog opens instead.
                PeoplePicker.start(this, p, name);
                return;
            } catch (RuntimeException | LinkageError failed) {
                getLogger().log(Level.WARNING, "Player picker did not open; asking for a name", failed);
            }
        }
        askMemberName(p, name);
    }

    /**
     * Asks for a new member's name or UUID in a dialog.
     *
     * <p>A new member becomes a builder; an existing member keeps his role.</p>
     */
    void askMemberName(Player p, String name) {
        core.dialogs().prompt(this, p, lang.ref("menu.add-name"), lang.ref("prompt.player"), "", text -> {
            // Area and rights are checked again when the answer arrives, since either may have
            // changed while the dialog was open.
            Area a = area(name);
            if (a == null || !ProtectPanels.allowed(p, a, false)) {
                lang.send(p, "no-permission");
                return;
            }
            Member found = resolve(text);
            String typed = text == null ? "" : text.trim();
            Member.Role role = found == null || !a.isMember(found.id()) ? Member.Role.BUILDER : a.members().get(found.id()).role();
            // An unknown player becomes a notice on the People page; an existing member keeps his
            // role, which the notice names.
            if (found == null) {
                panels.state().notice(p.getUniqueId(), lang.plain(p, "player-unknown", "player", typed));
            } else if (addMember(p, name, found.id(), found.name(), role)) {
                panels.state().notice(p.getUniqueId(), lang.plain(p, "member-added",
                        "player", found.name(), "area", name, "role", lang.plain(p, "role." + role.key())));
            }
            // Every answer ends on the People page of the same area.
            panels.open(p, name, MenuState.Page.PEOPLE);
        }, () -> panels.open(p, name, MenuState.Page.PEOPLE),
                viewer -> viewer.isOnline() && ProtectPanels.allowed(viewer, area(name), false));
    }

    /**
     * Asks for a new group's name in a dialog: a shared group when {@code area} is null,
     * otherwise a group of that area.
     */
    void askGroupName(Player p, String area) {
        core.dialogs().prompt(this, p, lang.ref("menu.group-new"), lang.ref("prompt.group"), "", text -> {
            String n = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
            // A null area means a shared group, which only admins may create.
            if (area == null) {
                if (!p.hasPermission(ADMIN)) { lang.send(p, "no-permission"); return; }
                // createGroup sends its own message; the notice is also shown in the reopened
                // menu.
                if (!createGroup(p, n, "builder")) panels.state().notice(p.getUniqueId(),
                        lang.plain(p, Area.validName(n) ? "group-exists" : "bad-name", "group", n));
                panels.open(p);
                return;
            }
            Area a = area(area);
            if (a == null || !ProtectPanels.allowed(p, a, false)) { lang.send(p, "no-permission"); return; }
            if (!Area.validName(n) || a.group(n) != null) {
                panels.state().notice(p.getUniqueId(), lang.plain(p, Area.validName(n)
                        ? "group-exists" : "bad-name", "group", n));
            } else {
                // The new area group starts from the visitor preset and goes through change, so
                // commit checks rights and limits.
                change(p, area, x -> x.withGroup(Group.create(x.name(), n, "visitor")));
            }
            panels.open(p, area, MenuState.Page.PEOPLE);
        }, () -> panels.open(p), viewer -> viewer.isOnline());
    }

    /**
     * Asks for a player to add to a group, by name or UUID. A group holds at most 512 players.
     */
    void askGroupPlayer(Player p, String area, String group) {
        core.dialogs().prompt(this, p, lang.ref("menu.group-add"), lang.ref("prompt.player"), "", text -> {
            Member m = resolve(text);
            String typed = text == null ? "" : text.trim();
            if (m == null) {
                panels.state().notice(p.getUniqueId(), lang.plain(p, "player-unknown", "player", typed));
            } else if (area == null) {
                // Shared groups need ADMIN; at 512 players the operator returns null and nothing
                // is saved.
                if (p.hasPermission(ADMIN)) changeGroup(p, group, g -> g.players().size() >= Group.MAX_PLAYERS
                        ? null : g.withPlayer(m.id(), m.name()));
            } else {
                Area a = area(area);
                if (a != null && ProtectPanels.allowed(p, a, false) && a.group(group) != null) {
                    // The same cap of 512 for area groups, checked inside the operator against the
                    // current area.
                    change(p, area, x -> x.group(group).players().size() >= Group.MAX_PLAYERS
                            ? null : x.withGroup(x.group(group).withPlayer(m.id(), m.name())));
                }
            }
            if (area == null) panels.open(p); else panels.open(p, area, MenuState.Page.PEOPLE);
        }, () -> panels.open(p), viewer -> viewer.isOnline());
    }

    /** Lists, adds or removes area members. */
    void member(org.bukkit.command.CommandSender sender, String name,
                String action, String player, String role) {
        // No duration: membership is forever.
        member(sender, name, action, player, role, null);
    }

    /**
     * The access duration a member command names, in seconds: 0 for forever (also when none is
     * given), -1 when the text is not one of the offered durations.
     */
    static long length(String text) {
        // No time given means forever.
        if (text == null) return 0L;
        // Only forever or 0, 1h, 1d and 7d are accepted, ignoring case and surrounding spaces; 2d
        // gives -1.
        return switch (text.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "forever", "0" -> 0;
            case "1h" -> 3_600;
            case "1d" -> 86_400;
            case "7d" -> 604_800;
            default -> -1;
        };
    }

    /** As the command above, with an access duration. */
    void member(org.bukkit.command.CommandSender sender, String name,
                String action, String player, String role, String time) {
        Area a = area(name);
        if (a == null) {
            lang.send(sender, "unknown-area", "area", name);
            return;
        }
        // The action is lower-cased, so LIST and list match.
        switch (action.toLowerCase(Locale.ROOT)) {
            case "list" -> {
                if (a.members().isEmpty()) {
                    lang.send(sender, "member-list-empty", "area", a.name());
                } else {
                    lang.send(sender, "member-list", "area", a.name(), "count", a.members().size());
                    // The same order the panel uses.
                    for (Member m : ProtectPanels.members(a)) {
                        lang.send(sender, "member-line", "player", m.name(),
                                "role", lang.plain(sender, "role." + m.role().key()), "id", m.id().toString());
                    }
                }
            }
            case "add" -> {
                if (player == null) {
                    lang.send(sender, "member-usage");
                    return;
                }
                // No role means builder; an unknown role word is reported before any player is
                // resolved.
                Member.Role r = role == null ? Member.Role.BUILDER : Member.Role.parse(role);
                if (r == null) {
                    lang.send(sender, "bad-role");
                    return;
                }
                long seconds = length(time);
                if (seconds < 0) {
                    lang.send(sender, "member-usage");
                    return;
                }
                Member found = resolve(player);
                if (found == null) {
                    lang.send(sender, "player-unknown", "player", player);
                    return;
                }
                // Example: 1d at second 1000 gives until 87400; forever stores 0.
                long until = seconds == 0 ? 0 : System.currentTimeMillis() / 1000L + seconds;
                if (addMember(sender, a.name(), found.id(), found.name(), r, until)) {
                    String roleLabel = lang.plain(sender, "role." + r.key());
                    if (seconds == 0) {
                        lang.send(sender, "member-added", "player", found.name(),
                                "area", a.name(), "role", roleLabel);
                    } else {
                        lang.send(sender, "member-added-for", "player", found.name(),
                                "area", a.name(), "role", roleLabel,
                                "time", lang.plain(sender, "access." + Member.durationKey(seconds)));
                    }
                }
            }
            case "remove" -> {
                if (player == null) {
                    lang.send(sender, "member-usage");
                    return;
                }
                // Matches the stored name or the UUID text, ignoring case, so a member whose name
                // changed can still be removed by UUID; the first match is taken.
                Member m = a.members().values().stream()
                        .filter(x -> x.name().equalsIgnoreCase(player)
                                || x.id().toString().equalsIgnoreCase(player))
                        .findFirst().orElse(null);
                if (m == null) {
                    lang.send(sender, "member-not", "player", player, "area", a.name());
                    return;
                }
                if (change(sender, a.name(), x -> x.withoutMember(m.id()))) {
                    lang.send(sender, "member-removed", "player", m.name(), "area", a.name());
                }
            }
            default -> lang.send(sender, "member-usage");
        }
    }

    /**
     * Switches a feature in config.yml and applies it.
     *
     * <p>Refuses to write while config.yml is broken: the file is never overwritten then.</p>
     */
    void setFeature(org.bukkit.command.CommandSender sender, Feature feature, boolean on) {
        // Checked before writing, because saveConfig writes the in-memory configuration over the
        // file on disk.
        String problem = YamlCheck.problem(new File(getDataFolder(), "config.yml"));
        if (problem != null) {
            lang.send(sender, "config-broken", "where", problem);
            return;
        }
        getConfig().set(feature.path, on);
        // saveConfig writes the whole in-memory config, then loadSettings reads it back, checks it
        // and applies the switch.
        saveConfig();
        loadSettings();
        if (panels != null) panels.refreshAll();
        lang.send(sender, on ? "switch-on" : "switch-off", "switch",
                lang.plain(sender, feature.label()));
    }

    /** Whether a player may open the areas menu. */
    boolean mayOpenMenu(Player p) {
        // Managers of any area may open the menu without ADMIN.
        return p.hasPermission(ADMIN) || ProtectPanels.managesAny(areas.values(), p);
    }

    /**
     * Turns the subject of a flag change into its token: {@code -s} members, non-members or
     * everyone, {@code -g} a group of the area or a shared group, {@code -p} a player. Without a
     * kind the subject is everyone.
     *
     * @return the subject token, or null after a message
     */
    String subject(org.bukkit.command.CommandSender sender, Area a, String kind, String who) {
        if (kind == null) return "everyone";
        return switch (kind) {
            case "-s" -> {
                // Only the three fixed words are accepted; anything else is reported and gives
                // null.
                if (!"members".equals(who) && !"non-members".equals(who)
                        && !"everyone".equals(who)) {
                    lang.send(sender, "bad-subject");
                    yield null;
                }
                yield who;
            }
            case "-g" -> {
                String g = who == null ? "" : who.toLowerCase(Locale.ROOT);
                // An area's own group wins over a shared one of the same name.
                if (a.group(g) != null) yield Subject.own(g);
                if (groups.containsKey(g)) yield Subject.global(g);
                lang.send(sender, "unknown-group", "group", String.valueOf(who));
                yield null;
            }
            case "-p" -> {
                Member m = resolve(who);
                if (m == null) {
                    lang.send(sender, "player-unknown", "player", String.valueOf(who));
                    yield null;
                }
                // Kept so that flag can store the player's name with the flag; flag reads it right
                // after this call, so the two must stay in that order.
                lastResolved = m;
                yield Subject.player(m.id());
            }
            default -> {
                lang.send(sender, "bad-subject");
                yield null;
            }
        };
    }

    /** Sets a flag for one subject: a group of the area, a shared group, a player or a member class. */
    boolean setFlag(org.bukkit.command.CommandSender sender, String name,
                    String subject, Flag f, FlagState s, String playerName) {
        // A shared-group subject does not touch the area: the change goes to the group through
        // changeGroup.
        if (Subject.isGlobal(subject)) {
            return changeGroup(sender, Subject.group(subject), g -> g.withRight(f, s));
        }
        return change(sender, name, a -> {
            if (Subject.isOwn(subject)) {
                Group g = a.group(Subject.group(subject));
                // A missing area group makes the operator return null, which change treats as a
                // refusal without a message.
                return g == null ? null : a.withGroup(g.withRight(f, s));
            }
            if (Subject.isPlayer(subject)) {
                return a.withPlayerFlag(Subject.playerId(subject), playerName, f, s);
            }
            // Member classes such as members, non-members and everyone land here.
            return a.withSubjectFlag(subject, f, s);
        });
    }

    /** Sets a flag for a subject; without a subject kind it sets the area flag itself. */
    void flag(org.bukkit.command.CommandSender sender, String name, String flag, String state,
              String kind, String who) {
        Area a = area(name);
        if (a == null) {
            lang.send(sender, "unknown-area", "area", name);
            return;
        }
        // Without a kind this is the plain area flag, handled by the four-argument flag.
        if (kind == null) {
            flag(sender, name, flag, state);
            return;
        }
        Flag f = Flag.byKey(flag);
        if (f == null) {
            lang.send(sender, "unknown-flag", "flag", flag);
            return;
        }
        FlagState s = FlagState.parse(state);
        if (s == null) {
            lang.send(sender, "bad-state");
            return;
        }
        String subject = subject(sender, a, kind, who);
        if (subject == null) return;
        // Only used for player subjects, for which the subject call just above set lastResolved.
        String playerName = Subject.isPlayer(subject) && lastResolved != null ? lastResolved.name() : null;
        if (setFlag(sender, name, subject, f, s, playerName)) {
            lang.send(sender, "flag-set-for", "area", a.name(), "flag", f.key,
                    "state", lang.plain(sender, "state." + s.key()), "subject", subject);
        }
    }

    /** Applies a rule to an area. The value is checked and trimmed by the rule itself. */
    void value(org.bukkit.command.CommandSender sender, String name, String rule, String value) {
        Rule r = Rule.byKey(rule);
        if (r == null) {
            lang.send(sender, "unknown-rule", "rule", rule);
            return;
        }
        // For a location, "here" names where the sender stands; the console has no position.
        String v = r.type == Rule.Type.LOCATION && value != null && value.trim().equalsIgnoreCase("here")
                ? (sender instanceof Player p ? here(p) : null)
                : r.normalise(value);
        // Null from normalise, or "here" from the console, picks the message by rule type:
        // rule-long for text rules, rule-range for all others.
        if (v == null) {
            lang.send(sender, r.type == Rule.Type.TEXT ? "rule-long" : "rule-range",
                    "rule", r.key, "allowed", r.problem());
            return;
        }
        // An empty value clears the rule and gets the cleared message.
        if (change(sender, name, a -> a.withValue(r, v))) {
            lang.send(sender, v.isEmpty() ? "rule-cleared" : "rule-set",
                    "area", name, "rule", r.key, "value", v);
        }
    }

    /** Where a player stands, as a location rule value. */
    static String here(Player p) {
        var l = p.getLocation();
        // Keeps exact coordinates and view direction, not block coordinates.
        return Rule.Place.of(l.getWorld().getName(), l.getX(),
                l.getY(), l.getZ(), l.getYaw(), l.getPitch());
    }

    /**
     * Whether an item can be put on a list.
     *
     * <p>Unknown names are refused: a typo in a list makes the rule look like it is working
     * while nothing happens.</p>
     */
    static boolean known(ListRule r, String item) {
        return switch (r.kind) {
            // Materials through Bukkit's matchMaterial, effects through PlayerRules, entities and
            // spawn reasons by exact constant name; commands are never checked.
            case MATERIAL -> org.bukkit.Material.matchMaterial(item) != null;
            case EFFECT -> PlayerRules.effect(item) != null;
            case COMMAND -> true;
            case ENTITY -> enumHas(org.bukkit.entity.EntityType.class, item);
            case REASON -> enumHas(org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.class, item);
        };
    }

    static boolean enumHas(Class<? extends Enum<?>> type, String name) {
        // Exact, case-sensitive comparison with the constant name, so the item must already be in
        // the constant's case.
        for (Enum<?> e : type.getEnumConstants()) {
            if (e.name().equals(name)) return true;
        }
        return false;
    }

    /** Edits a list of an area: add, remove, mode or clear. */
    void list(org.bukkit.command.CommandSender sender, String name,
              String rule, String action, String item) {
        ListRule r = ListRule.byKey(rule);
        if (r == null) {
            lang.send(sender, "unknown-list", "list", rule);
            return;
        }
        Area a = area(name);
        if (a == null) {
            lang.send(sender, "unknown-area", "area", name);
            return;
        }
        // The current list, read once for the size check; the change itself works on the list
        // inside the operator.
        ListRule.Value now = a.list(r);
        switch (action) {
            case "add", "remove" -> {
                String n = r.normalise(item);
                // Removal skips the known check, so items that are no longer valid can still be
                // taken off.
                if (n == null || ("add".equals(action) && !known(r, n))) {
                    lang.send(sender, "list-bad-item", "item", String.valueOf(item), "list", r.key);
                    return;
                }
                // At 64 items adds are refused; removes still work.
                if ("add".equals(action) && now.items().size() >= ListRule.MAX_ITEMS) {
                    lang.send(sender, "list-full", "max", ListRule.MAX_ITEMS);
                    return;
                }
                if (change(sender, name, x -> x.withList(r,
                        "add".equals(action) ? x.list(r).with(n) : x.list(r).without(n)))) {
                    // The reply lists the items as saved, read back from the area after the
                    // commit.
                    lang.send(sender, "list-changed", "area", name, "list", r.key,
                            "items", String.join(", ", area(name).list(r).items()));
                }
            }
            case "mode" -> {
                // Only lists with a mode take allow or deny.
                if (!r.moded || (!"allow".equals(item) && !"deny".equals(item))) {
                    lang.send(sender, "list-mode-usage");
                    return;
                }
                if (change(sender, name, x -> x.withList(r, x.list(r).withAllow("allow".equals(item))))) {
                    lang.send(sender, "list-mode-set", "area", name, "list", r.key, "mode", item);
                }
            }
            case "clear" -> {
                // null resets the list.
                if (change(sender, name, x -> x.withList(r, null))) {
                    lang.send(sender, "list-changed", "area", name, "list", r.key, "items", "-");
                }
            }
            default -> lang.send(sender, "list-usage");
        }
    }

    /**
     * Changes a group.
     *
     * <p>{@code [area:]name} picks the group: without an area it is one of the shared groups.
     * Attaching and detaching name the shared group first and the area second.</p>
     */
    void group(org.bukkit.command.CommandSender sender, String target, String action,
               String a1, String a2) {
        // Example: Spawn:Guards gives area spawn and group guards; guards alone names a shared
        // group.
        String t = target.toLowerCase(java.util.Locale.ROOT);
        String areaName = t.contains(":") ? t.substring(0, t.indexOf(':')) : null;
        String name = t.contains(":") ? t.substring(t.indexOf(':') + 1) : t;
        Area area = areaName == null ? null : area(areaName);
        if (areaName != null && area == null) {
            lang.send(sender, "unknown-area", "area", areaName);
            return;
        }
        UnaryOperator<Group> op;
        switch (action) {
            case "create" -> {
                if (area == null) {
                    createGroup(sender, name, a1);
                    return;
                }
                if (!Area.validName(name)) { lang.send(sender, "bad-name"); return; }
                // builder and manager are refused as if they already existed.
                if (area.extra().groups().containsKey(name) || "builder".equals(name) || "manager".equals(name)) {
                    lang.send(sender, "group-exists", "group", name);
                    return;
                }
                // Area groups default to the builder preset here.
                if (change(sender, areaName, x -> x.withGroup(Group.create(areaName, name, a1 == null ? "builder" : a1)))) {
                    lang.send(sender, "group-created", "group", t, "node",
                            Group.defaultPermission(areaName, name));
                }
                return;
            }
            case "delete" -> {
                if (area == null) { deleteGroup(sender, name); return; }
                if (change(sender, areaName, x -> x.withoutGroup(name))) {
                    lang.send(sender, "group-deleted", "group", t);
                }
                return;
            }
            case "attach", "detach" -> {
                // Attaching and detaching take the area from a1 and the shared group from the
                // target.
                Area to = area(a1);
                if (to == null || globalGroup(name) == null) {
                    lang.send(sender, to == null ? "unknown-area" : "unknown-group",
                            "area", String.valueOf(a1), "group", name);
                    return;
                }
                // Removing before adding keeps the list free of duplicates; attaching again moves
                // the group to the end, and detaching a group that is not attached leaves the area
                // equal, so nothing is saved.
                List<String> next = new ArrayList<>(to.extra().attached());
                next.remove(name);
                if ("attach".equals(action)) next.add(name);
                if (change(sender, to.name(), x -> x.withAttached(next))) {
                    String done = action.equals("attach") ? "group-attached" : "group-detached";
                    lang.send(sender, done, "group", name, "area", to.name());
                }
                return;
            }
            case "info" -> {
                Group g = area == null ? globalGroup(name) : area.group(name);
                if (g == null) { lang.send(sender, "unknown-group", "group", t); return; }
                List<String> rights = new ArrayList<>();
                // Rights shown as flag=state pairs.
                g.rights().forEach((f, s) -> rights.add(f.key + "=" + s.key()));
                lang.send(sender, "group-info", "group", t, "priority", g.priority(),
                        "node", g.permission().isEmpty() ? "-" : g.permission(),
                        "players", g.players().isEmpty() ? "-" : String.join(", ", g.players().values()),
                        "rights", rights.isEmpty() ? "-" : String.join(", ", rights),
                        "manage", g.manage());
                return;
            }
            case "priority" -> {
                Integer n = number(a1);
                if (n == null) { lang.send(sender, "not-a-number"); return; }
                // The cases below only build op; the shared code after the switch applies it to
                // the right group.
                op = g -> g.withPriority(n);
            }
            case "permission" -> {
                // default gives the group's default node, none removes the node, and anything else
                // is used as typed.
                String node = a1 == null || a1.equals("default") ? Group.defaultPermission(areaName, name)
                        : a1.equals("none") ? "" : a1;
                op = g -> g.withPermission(node);
            }
            case "add", "remove" -> {
                Member m = resolve(a1);
                // remove may continue without a resolved player, since it can still match stored
                // entries.
                if (m == null && "add".equals(action)) { lang.send(sender, "player-unknown", "player", String.valueOf(a1)); return; }
                if ("add".equals(action)) {
                    // null at 512 players refuses the change.
                    op = g -> g.players().size() >= Group.MAX_PLAYERS ? null : g.withPlayer(m.id(), m.name());
                } else {
                    // Removes by stored name or UUID, otherwise by the resolved player.
                    String who = a1 == null ? "" : a1;
                    op = g -> {
                        // Stored entries are matched first, by name or UUID text; the resolved
                        // player's id is the fallback, and no match leaves the group unchanged.
                        UUID id = g.players().entrySet().stream()
                                .filter(e -> e.getValue().equalsIgnoreCase(who)
                                        || e.getKey().toString().equalsIgnoreCase(who))
                                .map(java.util.Map.Entry::getKey).findFirst().orElse(m == null ? null : m.id());
                        return id == null ? g : g.withoutPlayer(id);
                    };
                }
            }
            case "right" -> {
                Flag f = Flag.byKey(a1);
                FlagState s = FlagState.parse(a2);
                if (f == null || s == null) {
                    // A missing flag takes precedence in the message; the flag text is passed in
                    // both cases.
                    lang.send(sender, f == null ? "unknown-flag" : "bad-state", "flag", String.valueOf(a1));
                    return;
                }
                op = g -> g.withRight(f, s);
            }
            case "preset" -> {
                if (!Group.PRESETS.contains(a1)) { lang.send(sender, "bad-group-preset"); return; }
                op = g -> g.withPreset(a1);
            }
            case "manage" -> {
                if (!"on".equals(a1) && !"off".equals(a1)) { lang.send(sender, "group-usage"); return; }
                op = g -> g.withManage("on".equals(a1));
            }
            default -> { lang.send(sender, "group-usage"); return; }
        }
        // Applies the change to the shared group or to the area's own group.
        boolean ok;
        // Shared groups go through changeGroup, which sends its own unknown-group message.
        if (area == null) {
            ok = changeGroup(sender, name, op);
        } else {
            Group g = area.group(name);
            if (g == null) { lang.send(sender, "unknown-group", "group", t); return; }
            // The operator runs here on the current area group; null, as for a full group, ends
            // without a change.
            Group next = op.apply(g);
            ok = next != null && change(sender, areaName, x -> x.withGroup(next));
        }
        if (ok) lang.send(sender, "group-changed", "group", t);
    }

    /** Writes out all areas. */
    void list(org.bukkit.command.CommandSender sender) {
        if (areas.isEmpty()) {
            lang.send(sender, "list-empty");
            return;
        }
        lang.send(sender, "list-header", "count", areas.size());
        // Listed in the index's order, not the map's.
        for (Area a : AreaIndex.of(areas.values()).areas()) {
            lang.send(sender, "list-line", "area", a.name(),
                    "shape", lang.plain(sender, "shape." + a.shape().key()),
                    "radius", a.radius(), "world", a.world(), "x", a.x(), "z", a.z(), "kind", a.kind(), "priority", a.priority());
        }
    }

    /** Writes what an area is, where it is and what it denies or allows. */
    void info(org.bukkit.command.CommandSender sender, String name) {
        // With a name the area is looked up; without one the player's position decides.
        Area a = name != null ? area(name) : null;
        if (name == null) {
            if (!(sender instanceof Player p)) {
                lang.send(sender, "players-only");
                return;
            }
            Location l = p.getLocation();
            // The top area at the block, as the Guard's index decides it.
            a = guard.index().top(l.getWorld().getName(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
            if (a == null) {
                lang.send(sender, "info-none");
                // Standing in no area, the player gets the public-region line of his world.
                publicLine(sender, l.getWorld().getName());
                return;
            }
        }
        if (a == null) {
            lang.send(sender, "unknown-area", "area", name);
            return;
        }
        lang.send(sender, "info", "area", a.name(),
                "shape", lang.plain(sender, "shape." + a.shape().key()),
                "radius", a.radius(), "x", a.x(), "z", a.z(), "world", a.world(),
                "height", a.heightLimited() ? a.minY() + ".." + a.maxY()
                        : lang.plain(sender, "height-none"),
                "kind", a.kind(), "priority", a.priority());
        List<String> denied = new ArrayList<>();
        List<String> allowed = new ArrayList<>();
        for (Flag f : Flag.values()) {
            // INHERIT flags appear in neither list.
            if (a.state(f) == FlagState.DENY) denied.add(f.key);
            else if (a.state(f) == FlagState.ALLOW) allowed.add(f.key);
        }
        lang.send(sender, "info-flags",
                "denied", denied.isEmpty() ? "-" : String.join(", ", denied),
                "allowed", allowed.isEmpty() ? "-" : String.join(", ", allowed));
        lang.send(sender, "info-more",
                "yield", a.yieldTo().isEmpty() ? "-" : String.join(", ", a.yieldTo()),
                "difficulty", a.difficulty().isEmpty() ? "-" : a.difficulty(),
                "id", a.kind() + ":" + a.regionId());
        // One line per overlap, naming the winner and the reason.
        for (AreaIndex.Overlap o : AreaIndex.overlaps(a, areas.values())) {
            lang.send(sender, "overlap-info", "area", o.other().name(),
                    "winner", o.wins() ? a.name() : o.other().name(),
                    "reason", overlapReason(sender, a, o));
        }
        // Flags the area leaves to the world's public region.
        java.util.List<String> through = fallThrough(a);
        if (!through.isEmpty()) {
            lang.send(sender, "public.falls-through",
                    "world", a.world(), "flags", String.join(", ", through));
        }
    }

    /** The public region of a world; an empty one when it was never touched. */
    PublicRegion publicRegion(String world) {
        // Never returns null: an untouched world gets a new empty region that is not stored.
        PublicRegion r = world == null ? null : publics.get(world);
        return r != null ? r : PublicRegion.empty(world == null ? "" : world);
    }

    /** The public regions as far as they were touched, for the menu. */
    Map<String, PublicRegion> publicRegions() { return Map.copyOf(publics); }

    /** The worlds with a public region plus every loaded world, sorted by name. */
    java.util.List<String> publicWorlds() {
        // A TreeSet sorts and merges stored and loaded worlds, so worlds with a stored region
        // appear even when not loaded.
        java.util.TreeSet<String> out = new java.util.TreeSet<>(publics.keySet());
        for (World w : Bukkit.getWorlds()) out.add(w.getName());
        return new java.util.ArrayList<>(out);
    }

    /** The flags an area leaves to its world's public region. */
    java.util.List<String> fallThrough(Area a) {
        return publicRegion(a.world()).fallThrough(a);
    }

    /** Shows whether a world's public region is on, its active flags and how many are set. */
    void publicLine(org.bukkit.command.CommandSender sender, String world) {
        PublicRegion r = publicRegion(world);
        if (!r.active()) {
            lang.send(sender, r.anything() ? "public.info-off-set" : "public.info-off",
                    "world", world, "count", r.setCount());
        } else if (!r.anything()) {
            lang.send(sender, "public.info-on-empty", "world", world);
        } else {
            lang.send(sender, "public.info-on", "world", world,
                    "flags", String.join(", ", r.activeFlags()), "count", r.setCount());
        }
    }

    /** Resolves the typed world (or the sender's default world), or explains it and gives back null. */
    String publicWorld(org.bukkit.command.CommandSender sender, String typed) {
        if (typed == null || typed.isBlank()) {
            World w = defaultWorld(sender);
            return w == null ? null : w.getName();
        }
        for (String w : publicWorlds()) {
            // Case-insensitive, returning the spelling the server or the file uses.
            if (w.equalsIgnoreCase(typed.trim())) return w;
        }
        lang.send(sender, "no-world", "world", typed);
        return null;
    }

    /** Changes one world's public region as one commit. */
    boolean changePublic(org.bukkit.command.CommandSender sender, String world, UnaryOperator<PublicRegion> change) {
        PublicRegion now = publicRegion(world);
        PublicRegion next = change.apply(now);
        // Same return rules as change: null refuses, equal means done.
        if (next == null || next.equals(now)) return next != null;
        Map<String, PublicRegion> copy = new LinkedHashMap<>(publics);
        // An untouched world enters the map here; commit drops it again when it is at defaults.
        copy.put(world, next);
        return commit(sender, new LinkedHashMap<>(areas), new LinkedHashMap<>(groups), copy);
    }

    /**
     * Copies the world's public region into all other worlds.
     *
     * <p>A world whose public region is on keeps its own.</p>
     */
    boolean copyPublic(org.bukkit.command.CommandSender sender, String world) {
        PublicRegion from = publicRegion(world);
        Map<String, PublicRegion> copy = new LinkedHashMap<>(publics);
        java.util.List<String> skipped = new java.util.ArrayList<>();
        int copied = 0;
        for (String w : publicWorlds()) {
            if (w.equals(world)) continue;
            // Worlds whose region is active keep theirs; inactive ones are overwritten.
            if (publicRegion(w).active()) { skipped.add(w); continue; }
            copy.put(w, from.copyTo(w, false));
            copied++;
        }
        // The whole copy is one commit, so either all worlds change or none.
        if (!commit(sender, new LinkedHashMap<>(areas), new LinkedHashMap<>(groups), copy)) return false;
        lang.send(sender, "public.copied", "world", world, "count", copied);
        if (!skipped.isEmpty()) lang.send(sender, "public.copy-skipped",
                "worlds", String.join(", ", skipped));
        return true;
    }

    /** Everything a world's public region currently says. */
    void publicInfo(org.bukkit.command.CommandSender sender, String typed) {
        String world = publicWorld(sender, typed);
        if (world == null) return;
        PublicRegion r = publicRegion(world);
        publicLine(sender, world);
        java.util.List<String> set = new java.util.ArrayList<>();
        r.flags().forEach((f, s) -> set.add(f.key + "=" + s.key()));
        lang.send(sender, "public.info-set", "flags", set.isEmpty() ? "-" : String.join(", ", set));
        for (Group g : r.groups().values()) {
            java.util.List<String> rights = new java.util.ArrayList<>();
            g.rights().forEach((f, s) -> rights.add(f.key + "=" + s.key()));
            lang.send(sender, "public.info-group", "group", g.name(),
                    "node", g.permission().isEmpty() ? "-" : g.permission(),
                    "rights", rights.isEmpty() ? "-" : String.join(", ", rights));
        }
        r.lists().forEach((l, v) -> lang.send(sender, "public.info-list", "list", l.key,
                "mode", v.allow() ? "allow" : "deny",
                "items", v.items().isEmpty() ? "-" : String.join(", ", v.items())));
        // The flags the public region does not offer.
        lang.send(sender, "public.info-hidden", "flags",
                String.join(", ", PublicRegion.HIDDEN.stream().map(Flag::key).toList()));
    }

    /** Sets a flag of a world's public region; "unset" clears it. */
    void publicFlag(org.bukkit.command.CommandSender sender, String flag, String state, String typed) {
        Flag f = Flag.byKey(flag);
        if (f == null) {
            lang.send(sender, "unknown-flag", "flag", flag);
            return;
        }
        if (!PublicRegion.offered(f)) {
            lang.send(sender, "public.hidden-flag", "flag", f.key);
            return;
        }
        // unset maps to INHERIT, which clears the flag.
        FlagState s = "unset".equalsIgnoreCase(state) ? FlagState.INHERIT : FlagState.parse(state);
        if (s == null) {
            lang.send(sender, "bad-state");
            return;
        }
        String world = publicWorld(sender, typed);
        if (world == null) return;
        if (changePublic(sender, world, r -> r.withFlag(f, s))) {
            lang.send(sender, "public.flag-set", "world", world, "flag", f.key,
                    "state", lang.plain(sender, "state." + s.key()));
            if (!publicRegion(world).active()) {
                // The flag is stored but does nothing until the region is switched on.
                lang.send(sender, "public.still-off", "world", world);
            }
        }
    }

    /** Switches a world's public region on. */
    void publicOn(org.bukkit.command.CommandSender sender, String typed, boolean confirmed) {
        String world = publicWorld(sender, typed);
        if (world == null) return;
        PublicRegion r = publicRegion(world);
        if (r.active()) {
            lang.send(sender, "public.already-on", "world", world);
            return;
        }
        java.util.List<String> blocking = r.blocking();
        // Confirmation is asked only when the region would block something, the command was not
        // confirmed, and the caller is a player.
        if (!blocking.isEmpty() && !confirmed && SetRights.caller(sender) instanceof Player) {
            // A player confirms before a region that blocks things goes live; the console does not.
            lang.send(sender, "public.confirm-on", "world", world, "flags", String.join(", ", blocking));
            return;
        }
        if (changePublic(sender, world, x -> x.withActive(true))) {
            // count comes from the region read before switching it on.
            lang.send(sender, "public.switch-on", "world", world, "count", r.setCount());
            getLogger().info(sender.getName() + " switched the public region of " + world + " on ("
                    + (blocking.isEmpty() ? "nothing blocked for players" : "blocks " + String.join(", ", blocking)) + ").");
        }
    }

    /** Switches a world's public region off. */
    void publicOff(org.bukkit.command.CommandSender sender, String typed) {
        String world = publicWorld(sender, typed);
        if (world == null) return;
        if (!publicRegion(world).active()) {
            lang.send(sender, "public.already-off", "world", world);
            return;
        }
        if (changePublic(sender, world, x -> x.withActive(false))) {
            lang.send(sender, "public.switch-off", "world", world);
            getLogger().info(sender.getName() + " switched the public region of " + world + " off.");
        }
    }

    /** Resets a world's public region to its defaults. */
    void publicReset(org.bukkit.command.CommandSender sender, String typed) {
        String world = publicWorld(sender, typed);
        if (world == null) return;
        // Already at its defaults: nothing to save, but the answer is the same.
        if (publicRegion(world).isDefault()) {
            lang.send(sender, "public.reset", "world", world);
            return;
        }
        if (changePublic(sender, world, x -> PublicRegion.empty(world))) {
            lang.send(sender, "public.reset", "world", world);
            getLogger().info(sender.getName() + " reset the public region of " + world + ".");
        }
    }

    /** Edits a list of a world's public region: add, remove, mode or clear. */
    void publicList(org.bukkit.command.CommandSender sender,
                     String rule, String action, String first, String second) {
        ListRule r = ListRule.byKey(rule);
        if (r == null) {
            lang.send(sender, "unknown-list", "list", rule);
            return;
        }
        if (!PublicRegion.offered(r)) {
            lang.send(sender, "public.hidden-list", "list", r.key);
            return;
        }
        // The world follows the item where the subcommand has one; "clear" takes it first.
        boolean takesItem = !"clear".equals(action);
        // Example: add stone world reads the world from second; clear world reads it from first.
        String world = publicWorld(sender, takesItem ? second : first);
        if (world == null) return;
        String item = takesItem ? first : null;
        switch (action) {
            case "add", "remove" -> {
                String n = r.normalise(item);
                if (n == null || ("add".equals(action) && !known(r, n))) {
                    lang.send(sender, "list-bad-item", "item", String.valueOf(item), "list", r.key);
                    return;
                }
                if ("add".equals(action) && publicRegion(world).list(r).items().size() >= ListRule.MAX_ITEMS) {
                    lang.send(sender, "list-full", "max", ListRule.MAX_ITEMS);
                    return;
                }
                if (changePublic(sender, world, x -> x.withList(r,
                        "add".equals(action) ? x.list(r).with(n) : x.list(r).without(n)))) {
                    lang.send(sender, "list-changed", "area", publicLabel(sender, world),
                            "list", r.key, "items", String.join(", ", publicRegion(world).list(r).items()));
                }
            }
            case "mode" -> {
                // The public region only takes deny lists.
                if (!"deny".equals(item)) {
                    lang.send(sender, "public.deny-lists-only");
                    return;
                }
                // Since only deny gets this far, the mode written is always deny.
                if (changePublic(sender, world, x -> x.withList(r, x.list(r).withAllow("allow".equals(item))))) {
                    lang.send(sender, "list-mode-set", "area", publicLabel(sender, world),
                            "list", r.key, "mode", item);
                }
            }
            case "clear" -> {
                if (changePublic(sender, world, x -> x.withList(r, null))) {
                    lang.send(sender, "list-changed", "area", publicLabel(sender, world),
                            "list", r.key, "items", "-");
                }
            }
            default -> lang.send(sender, "public.usage");
        }
    }

    /** Creates, deletes or changes a group of a world's public region. */
    void publicGroup(org.bukkit.command.CommandSender sender, String name, String action, String a1, String a2, String a3) {
        String n = name == null ? "" : name.trim().toLowerCase(java.util.Locale.ROOT);
        if (!Area.validName(n) || "builder".equals(n) || "manager".equals(n)) {
            // The built-in group names are refused.
            lang.send(sender, "bad-name");
            return;
        }
        // How many arguments the action takes before the world name.
        int i = switch (action) {
            case "create", "delete" -> 0;
            case "permission", "priority" -> 1;
            case "right" -> 2;
            default -> -1;
        };
        if (i < 0) {
            lang.send(sender, "public.usage");
            return;
        }
        // Example: right build deny nether takes the world from a3; create guards nether takes it
        // from a1.
        String typed = i == 0 ? a1 : i == 1 ? a2 : a3;
        String world = publicWorld(sender, typed);
        if (world == null) return;
        PublicRegion r = publicRegion(world);
        Group g = r.groups().get(n);
        // Every action except create needs the group to exist.
        if (!"create".equals(action) && g == null) {
            lang.send(sender, "unknown-group", "group", n);
            return;
        }
        boolean ok = switch (action) {
            case "create" -> {
                if (g != null) { lang.send(sender, "group-exists", "group", n); yield false; }
                yield changePublic(sender, world, x -> x.withGroup(PublicRegion.newGroup(n)));
            }
            case "delete" -> changePublic(sender, world, x -> x.withoutGroup(n));
            case "right" -> {
                Flag f = Flag.byKey(a1);
                FlagState s = "unset".equalsIgnoreCase(a2) ? FlagState.INHERIT : FlagState.parse(a2);
                if (f == null || s == null) {
                    lang.send(sender, f == null ? "unknown-flag" : "bad-state", "flag", String.valueOf(a1));
                    yield false;
                }
                if (!PublicRegion.offered(f)) {
                    lang.send(sender, "public.hidden-flag", "flag", f.key);
                    yield false;
                }
                // g is the group read before this commit; the new right is applied to it.
                yield changePublic(sender, world, x -> x.withGroup(g.withRight(f, s)));
            }
            case "priority" -> {
                Integer p = number(a1);
                if (p == null) { lang.send(sender, "not-a-number"); yield false; }
                yield changePublic(sender, world, x -> x.withGroup(g.withPriority(p)));
            }
            default -> {
                // "permission": default, none or a node of letters, digits and _ . * - (at most 96).
                String node = a1 == null || a1.equals("default") ? "vystormprotect.public." + n
                        : a1.equals("none") ? "" : a1;
                // Example: none gives an empty node; perm.build-1 passes; a node with a space or
                // longer than 96 characters is refused.
                if (!node.isEmpty() && !node.matches("[A-Za-z0-9_.*-]{1,96}")) {
                    lang.send(sender, "bad-node");
                    yield false;
                }
                yield changePublic(sender, world, x -> x.withGroup(g.withPermission(node)));
            }
        };
        // The node the group has now (the one it had, once deleted); none shows as "-".
        Group now = publicRegion(world).groups().getOrDefault(n, g);
        if (ok) lang.send(sender, "public.group-changed", "group", n, "world", world,
                "node", now.permission().isEmpty() ? "-" : now.permission());
    }

    /**
     * Asks for the name of a new group of a world's public region.
     *
     * <p>The built-in names are refused, like the command does.</p>
     */
    void askPublicGroupName(Player p, String world) {
        core.dialogs().prompt(this, p, lang.ref("menu.group-new"),
                lang.ref("prompt.group"), "", text -> {
                    String n = text == null ? "" : text.trim().toLowerCase(java.util.Locale.ROOT);
                    // The same name rules as publicGroup, plus a name this world's region already
                    // has.
                    if (!Area.validName(n) || "builder".equals(n) || "manager".equals(n)
                            || publicRegion(world).groups().containsKey(n)) {
                        panels.state().notice(p.getUniqueId(), lang.plain(p, Area.validName(n)
                                ? "group-exists" : "bad-name", "group", n));
                    } else {
                        changePublic(p, world, x -> x.withGroup(PublicRegion.newGroup(n)));
                    }
                    panels.open(p);
                }, () -> panels.open(p),
                viewer -> viewer.isOnline() && SetRights.may(viewer, SetRights.Edit.PUBLIC.node()));
    }

    /**
     * Asks for one text of the public region; {@code apply} returns a problem to show, or null.
     */
    void askPublic(Player p, String questionKey, String current, Function<String, String> apply) {
        core.dialogs().prompt(this, p, lang.ref("menu.public.title-short"),
                lang.ref(questionKey), current, text -> {
                    // apply returns a text to show, or null when the change went through.
                    String problem = apply.apply(text);
                    if (problem != null) panels.state().notice(p.getUniqueId(), problem);
                    panels.open(p);
                }, () -> panels.open(p),
                viewer -> viewer.isOnline() && SetRights.may(viewer, SetRights.Edit.PUBLIC.node()));
    }

    /** The label a world's public region goes by in messages. */
    String publicLabel(org.bukkit.command.CommandSender reader, String world) {
        return lang.plain(reader, "public.label", "world", world);
    }

    /** Sets the radius of an area, up to {@link #maxRadius()}. */
    void radius(org.bukkit.command.CommandSender sender, String name, int radius) {
        // 0 is allowed; the upper bound follows limits.max-radius as read now.
        if (radius < 0 || radius > maxRadius()) {
            lang.send(sender, "radius-range", "max", maxRadius());
            return;
        }
        if (change(sender, name, a -> a.withRadius(radius))) {
            lang.send(sender, "radius-set", "area", name, "radius", radius);
        }
    }

    /** Sets the height range of an area, or removes it with {@code off}. */
    void height(org.bukkit.command.CommandSender sender, String name, String min, Integer max) {
        // min is compared first, so it must not be null; off in any case removes the height range.
        if (min.equalsIgnoreCase("off")) {
            if (change(sender, name, Area::withoutHeight)) lang.send(sender, "height-off", "area", name);
            return;
        }
        Integer low = number(min);
        if (low == null || max == null) {
            lang.send(sender, "height-usage");
            return;
        }
        if (change(sender, name, a -> a.withHeight(low, max))) {
            // The message orders the bounds, so 80 and 10 read as 10 to 80.
            lang.send(sender, "height-set", "area", name,
                    "min", Math.min(low, max), "max", Math.max(low, max));
        }
    }

    /** Moves the centre of an area to the player's block. The shape stays the same. */
    void centre(Player p, String name) {
        Location l = p.getLocation();
        // Only the world and centre change; a centre in another world moves the area there.
        if (change(p, name, a -> a.withCentre(l.getWorld().getName(), l.getBlockX(), l.getBlockZ()))) {
            lang.send(p, "center-set", "area", name, "x", l.getBlockX(), "z", l.getBlockZ());
        }
    }

    /** Changes the shape of an area without changing its centre. */
    void shape(org.bukkit.command.CommandSender sender, String name, String shape) {
        Shape s = Shape.parse(shape);
        if (s == null) {
            lang.send(sender, "bad-shape");
            return;
        }
        if (change(sender, name, a -> a.withShape(s))) {
            lang.send(sender, "shape-set", "area", name,
                    "shape", lang.plain(sender, "shape." + s.key()));
        }
    }

    /** Changes a single flag of an area. */
    void flag(org.bukkit.command.CommandSender sender, String name, String flag, String state) {
        // Flag key and state are both checked before change looks up the area.
        Flag f = Flag.byKey(flag);
        if (f == null) {
            lang.send(sender, "unknown-flag", "flag", flag);
            return;
        }
        FlagState s = FlagState.parse(state);
        if (s == null) {
            lang.send(sender, "bad-state");
            return;
        }
        if (change(sender, name, a -> a.withFlag(f, s))) {
            lang.send(sender, "flag-set", "area", name, "flag", f.key,
                    "state", lang.plain(sender, "state." + s.key()));
        }
    }

    /** Applies a flag preset to the area. */
    void preset(org.bukkit.command.CommandSender sender, String name, String preset) {
        // Names are looked up in lower case; an unknown name gives null and the list of presets.
        Map<Flag, FlagState> flags = Presets.of(preset == null ? null : preset.toLowerCase(Locale.ROOT));
        if (flags == null) {
            lang.send(sender, "unknown-preset", "presets", String.join(", ", Presets.NAMES));
            return;
        }
        if (change(sender, name, a -> a.withFlags(flags))) {
            lang.send(sender, "preset-set", "area", name, "preset", preset.toLowerCase(Locale.ROOT));
        }
    }

    /** Sets the kind of an area and reports the kind's default priority. */
    void kind(org.bukkit.command.CommandSender sender, String name, String kind) {
        // kind must not be null; it is lower-cased before the check.
        String k = kind.toLowerCase(Locale.ROOT);
        if (!Area.KINDS.contains(k)) {
            lang.send(sender, "bad-kind");
            return;
        }
        if (change(sender, name, a -> a.withKind(k))) {
            lang.send(sender, "kind-set", "area", name, "kind", k,
                    "priority", Area.defaultPriority(k));
        }
    }

    /** Sets the priority of an area over other areas. */
    void priority(org.bukkit.command.CommandSender sender, String name, int priority) {
        if (change(sender, name, a -> a.withPriority(priority))) {
            // The message shows the priority clamped to 0..10000, so 12000 shows as 10000.
            lang.send(sender, "priority-set", "area", name, "priority",
                    Math.clamp(priority, 0, Area.MAX_PRIORITY));
        }
    }

    /** Sets the difficulty of an area; {@code off} or none clears it. */
    void difficulty(org.bukkit.command.CommandSender sender, String name, String value) {
        // off or no value clears; more than 48 characters after trimming is refused.
        String v = value == null || value.equalsIgnoreCase("off") ? "" : value.trim();
        if (v.length() > 48) {
            lang.send(sender, "difficulty-long");
            return;
        }
        if (change(sender, name, a -> a.withDifficulty(v))) {
            lang.send(sender, v.isEmpty() ? "difficulty-off" : "difficulty-set", "area", name, "value", v);
        }
    }

    /** Teleports a player onto the highest block at the centre of an area. */
    void teleport(Player p, String name) {
        Area a = area(name);
        if (a == null) {
            lang.send(p, "unknown-area", "area", name);
            return;
        }
        World w = Bukkit.getWorld(a.world());
        if (w == null) {
            lang.send(p, "no-world", "world", a.world());
            return;
        }
        // One above the highest block, with 0.5 added to centre the player on it; yaw and pitch
        // are kept.
        int y = w.getHighestBlockYAt(a.x(), a.z()) + 1;
        // A teleport that a handler cancels (an area denying entry) has told the player why.
        if (p.teleport(new Location(w, a.x() + 0.5, y, a.z() + 0.5, p.getLocation().getYaw(), p.getLocation().getPitch()))) {
            lang.send(p, "tp-done", "area", a.name());
        }
    }

    /** Removes an area after a confirmation. */
    void delete(org.bukkit.command.CommandSender sender, String name, boolean confirmed) {
        Area a = area(name);
        if (a == null) {
            lang.send(sender, "unknown-area", "area", name);
            return;
        }
        // Players confirm through a dialog that calls delete again with confirmed set; the console
        // must send the command again with confirmation.
        if (!confirmed && sender instanceof Player p) {
            core.dialogs().confirm(this, p,
                    lang.ref("delete.title"), lang.plain(p, "delete.question", "area", a.name()),
                    () -> delete(p, a.name(), true), () -> {},
                    viewer -> viewer.hasPermission(ADMIN));
            return;
        }
        if (!confirmed) {
            lang.send(sender, "delete-confirm", "area", a.name());
            return;
        }
        if (remove(sender, a.name())) lang.send(sender, "deleted", "area", a.name());
    }

    /**
     * Makes an area's border visible.
     *
     * <p>Without a name: the area the player stands in, otherwise the nearest one in his world.</p>
     */
    void show(Player p, String name) {
        if (!on(Feature.BORDER)) {
            lang.send(p, "feature-off");
            return;
        }
        Area a;
        // A typed name that is unknown ends in unknown-area.
        if (name != null) {
            a = area(name);
        } else {
            Location l = p.getLocation();
            a = guard.index().top(l.getWorld().getName(),
                    l.getBlockX(), l.getBlockY(), l.getBlockZ());
            // Outside every area, the nearest one in the player's world is used.
            if (a == null) a = BorderPreview.nearest(areas.values(),
                    l.getWorld().getName(), l.getBlockX(), l.getBlockZ());
        }
        if (a == null) {
            lang.send(p, name == null ? "info-none" : "unknown-area", "area", String.valueOf(name));
            return;
        }
        // An area in another world cannot be shown.
        if (!a.world().equals(p.getWorld().getName())) {
            lang.send(p, "show-world", "area", a.name(), "world", a.world());
            return;
        }
        // The display lasts border-display.seconds as read now.
        border.start(p, a, borderSeconds());
        lang.send(p, "show-started", "area", a.name(), "seconds", borderSeconds());
    }

    /** Switches the protection bypass of a player on or off. */
    void bypass(Player p) {
        if (!p.hasPermission(BYPASS)) {
            lang.send(p, "no-permission");
            return;
        }
        // toggleBypass returns the new state.
        boolean now = guard.toggleBypass(p.getUniqueId());
        lang.send(p, now ? "bypass-on" : "bypass-off");
        // Open panels are refreshed so they show the new state.
        if (panels != null) panels.refreshAll();
    }

    /**
     * Checks the flight of one online player, or of all with {@code all-online}: flight nothing
     * explains is taken away, flight the player's area grants is recorded as such.
     */
    void fixFlight(org.bukkit.command.CommandSender sender, String who) {
        if (rules == null) return;
        java.util.List<Player> targets;
        // all-online in any case checks everyone; otherwise an exact name must be online.
        if (who.equalsIgnoreCase("all-online")) {
            targets = new java.util.ArrayList<>(Bukkit.getOnlinePlayers());
        } else {
            Player one = Bukkit.getPlayerExact(who);
            if (one == null) {
                lang.send(sender, "fixflight-offline", "player", who);
                return;
            }
            targets = java.util.List.of(one);
        }
        // PlayerRules decides which flight it takes away and which it records; this method only
        // reports and logs both lists.
        PlayerRules.FlightFix fix = rules.fixFlight(targets);
        if (fix.nothing()) {
            lang.send(sender, "fixflight-none");
            return;
        }
        // Every change is logged as well.
        if (!fix.taken().isEmpty()) {
            lang.send(sender, "fixflight-done", "count", fix.taken().size(),
                    "players", String.join(", ", fix.taken()));
            getLogger().info(sender.getName() + " took flight away from "
                    + String.join(", ", fix.taken()) + " (/protect fixflight).");
        }
        if (!fix.recorded().isEmpty()) {
            lang.send(sender, "fixflight-recorded", "count", fix.recorded().size(),
                    "players", String.join(", ", fix.recorded()));
            getLogger().info(sender.getName() + " counted the flight of "
                    + String.join(", ", fix.recorded())
                    + " as granted by the area they stand in; it ends when they leave (/protect fixflight).");
        }
    }

    /** Reloads config.yml and the areas. */
    void reload(org.bukkit.command.CommandSender sender) {
        // Settings first, so loadAreas and apply run with the new switches.
        loadSettings();
        loadAreas(sender);
    }

    /** Opens the area menu. */
    void openMenu(Player p) {
        panels.open(p);
    }

    /** A copy of which areas each player stands in. */
    Map<UUID, Set<String>> insideView() {
        // Only the outer map is copied; the sets inside are the live ones.
        return new HashMap<>(inside);
    }
}
