// Stand-in server: starts the Core stand-in and a plug-in, then acts out console lines (verbs) one at a time.
package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core.CorePlugin;
import Vystorm.vystorm_core.panel.PanelsInterface;
import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.Region;
import Vystorm.vystorm_core.region.RegionShape;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * One running server: the Core stand-in ("VystormCore") and one plug-in read from plugin.yml. {@link Main} feeds it
 * standard input; tests use {@link #start(Path, ClassLoader)}, {@link #run(String...)} and {@link #stop()}.
 */
public final class Console {
    /** One verb: what it takes (shown on a bad line and in help) and what it does. */
    record Verb(String group, String usage, String help, Consumer<Args> act) {
    }

    private final HostServer server = new HostServer();
    private final Map<String, Verb> verbs = new LinkedHashMap<>();
    private JavaPlugin plugin;
    private boolean stopped;
    private String startOutput = "";

    private Console() {
        register();
        Acts.register(this);
    }

    // ------------------------------------------------------------------ starting and stopping

    /**
     * In-process start for tests: plugin.yml (and the plug-in's classes and files) come from the loader, or from
     * this class's loader when null. What starting printed is kept in {@link #startOutput()}.
     */
    public static Console start(Path workFolder, ClassLoader pluginLoaderOrNull) {
        ClassLoader loader = pluginLoaderOrNull != null ? pluginLoaderOrNull : Console.class.getClassLoader();
        Console[] made = new Console[1];
        String out = capture(() -> made[0] = boot(workFolder, loader));
        made[0].startOutput = out;
        return made[0];
    }

    /** What start printed (the Core's and the plug-in's enable lines). */
    public String startOutput() {
        return startOutput;
    }

    /**
     * Starts the Core, then the plug-in described by the loader's plugin.yml, printing through {@link Out}.
     * Throws IllegalStateException (after printing why) when the plug-in cannot be started.
     */
    static Console boot(Path workFolder, ClassLoader loader) {
        Console c = new Console();
        Path plugins = workFolder.resolve("plugins");
        CorePlugin core = new CorePlugin();
        c.server.enable(core, "VystormCore", folder(plugins.resolve("VystormCore")), null);
        Map<?, ?> yml = null;
        try {
            yml = pluginYml(loader);
        } catch (IllegalStateException e) {
            c.refuse("cannot start the plug-in: " + e.getMessage());
        }
        String name = String.valueOf(yml.get("name"));
        String main = String.valueOf(yml.get("main"));
        // Only the depend list is checked here, and only against plug-ins already enabled. The
        // softdepend and loadbefore lists, which a Bukkit server reads to order loading, are not
        // read.
        for (Object dep : list(yml.get("depend"))) {
            if (!c.server.getPluginManager().isPluginEnabled(String.valueOf(dep))) {
                c.refuse("cannot start " + name + ": it depends on " + dep + ", which is not loaded");
            }
        }
        try {
            c.plugin = Class.forName(main, true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            c.refuse("cannot start " + name + ": main class " + main + " cannot be made (" + e + ")");
        }
        c.server.enable(c.plugin, name, folder(plugins.resolve(name)), loader);
        Out.line("host: " + name + " " + (c.plugin.isEnabled() ? "enabled" : "failed to enable")
                + "; type help for the verbs");
        return c;
    }

    private void refuse(String why) {
        Out.line("host: " + why);
        server.stop();
        stopped = true;
        throw new IllegalStateException(why);
    }

    private static File folder(Path p) {
        try {
            Files.createDirectories(p);
        } catch (IOException e) {
            throw new IllegalStateException("cannot make " + p, e);
        }
        return p.toFile();
    }

    private static Map<?, ?> pluginYml(ClassLoader loader) {
        URL url = loader instanceof URLClassLoader u ? u.findResource("plugin.yml") : loader.getResource("plugin.yml");
        if (url == null) throw new IllegalStateException("no plugin.yml found");
        try (InputStream in = url.openStream()) {
            Object root = new Yaml().load(in);
            if (!(root instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null) {
                throw new IllegalStateException("plugin.yml has no name or main");
            }
            return map;
        } catch (IOException e) {
            throw new IllegalStateException("plugin.yml cannot be read", e);
        }
    }

    private static List<?> list(Object o) {
        return o instanceof List<?> l ? l : o == null ? List.of() : List.of(o);
    }

    public boolean stopped() {
        return stopped;
    }

    /** Disables the plug-in, then the Core (once); returns what that printed. */
    public String stop() {
        return capture(this::shutdown);
    }

    /** As stop, printing through Out. */
    void shutdown() {
        if (stopped) return;
        stopped = true;
        server.stop();
        Out.line("host: stopped");
    }

    public HostServer server() {
        return server;
    }

    // ------------------------------------------------------------------ lines

    /** Acts out the lines and returns what was printed for them (each line echoed as "> line"). */
    public String run(String... lines) {
        return capture(() -> {
            for (String l : lines) line(l);
        });
    }

    /** Runs the action with Out going into a string, which is returned; Out goes back to System.out after. */
    static String capture(Runnable action) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Out.to(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            Out.to(System.out);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** One console line: blank lines and # comments are skipped; anything else is echoed, then acted out. */
    public void line(String raw) {
        String line = raw == null ? "" : raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        Out.line("> " + line);
        if (stopped) {
            Out.line("error: the server has stopped");
            return;
        }
        List<String> words = new ArrayList<>(Arrays.asList(line.split("\\s+")));
        String first = words.removeFirst();
        Verb v = verbs.get(first.toLowerCase(Locale.ROOT));
        try {
            HostPlayer named = words.isEmpty() || !words.getFirst().startsWith("/") ? null : server.player(first);
            if (line.startsWith("/")) {
                command(server.getConsoleSender(), line.substring(1));
            } else if (named != null && named.isOnline()) {
                playerCommand(named, line.substring(first.length()).strip());
            } else if (v != null) {
                Args a = new Args(server, words);
                try {
                    v.act.accept(a);
                } catch (Args.Bad bad) {
                    Out.line("error: " + bad.getMessage() + "; usage: " + v.usage);
                }
            } else if (!words.isEmpty() && words.getFirst().startsWith("/")) {
                throw new Args.Bad("no player " + first + " is online");
            } else {
                Out.line("error: no verb " + first + " (help lists them)");
            }
        } catch (Args.Bad bad) {
            Out.line("error: " + bad.getMessage());
        } catch (RuntimeException e) {
            Out.line("error: " + e);
        }
    }

    void verb(String group, String names, String usage, String help, Consumer<Args> act) {
        for (String n : names.split(" ")) verbs.put(n, new Verb(group, usage, help, act));
    }

    static API api() {
        return CoreApi.api().orElseThrow(() -> new Args.Bad("the Core is not enabled"));
    }

    private void command(CommandSender sender, String line) {
        if (!api().command().dispatch(sender, line)) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    private void playerCommand(HostPlayer p, String message) {
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, message);
        // A Bukkit server dispatches the event's message minus its first character, whatever that
        // character is. Here the slash is dropped only when the message still begins with one, so
        // a listener that removes it does not lose a letter of the command.
        if (server.fire(e)) command(p, e.getMessage().startsWith("/") ? e.getMessage().substring(1) : e.getMessage());
    }

    // ------------------------------------------------------------------ server, players, menus, Core parts

    private void register() {
        verb("server", "help", "help [verb]", "lists the verbs, or one verb's usage", a -> {
            if (a.more()) {
                String n = a.word().toLowerCase(Locale.ROOT);
                Verb v = verbs.get(n);
                Out.line(v == null ? "error: no verb " + n : v.usage + "  - " + v.help);
                return;
            }
            Set<Verb> seen = new LinkedHashSet<>(verbs.values());
            for (Verb v : seen) Out.line(v.group + ": " + v.usage + "  - " + v.help);
            Out.line("server: /<command>  - runs a command as the console");
            Out.line("players: <player> /<command>  - runs a command as the player (PlayerCommandPreprocessEvent first)");
        });
        verb("server", "tick", "tick [n]", "moves time by n ticks (1 if not given); due tasks run", a -> {
            int n = a.more() ? a.integer() : 1;
            a.end();
            if (n < 1) throw new Args.Bad("n must be 1 or more");
            server.tick(n);
        });
        verb("server", "world", "world <name>", "loads a world (fires WorldLoadEvent)", a -> {
            String n = a.word();
            a.end();
            if (server.world(n) != null) throw new Args.Bad("world " + n + " is already loaded");
            server.loadWorld(n);
            Out.line("host: world " + n + " loaded");
        });
        verb("server", "block", "block <x> <y> <z> <MATERIAL> [FACE] [@world]",
                "sets a block without an event (FACE for dispensers, pistons...)", a -> {
            Block b = a.block();
            Material m = a.material();
            BlockFace f = a.optional(BlockFace.class);
            a.end();
            ((HostWorld) b.getWorld()).setBlock(b.getX(), b.getY(), b.getZ(), m, f);
        });
        verb("server", "put", "put <TYPE> <name> <x> <y> <z> [MATERIAL] [@world]",
                "puts an entity into the world under a name (MATERIAL: a frame's item, a dropped item, a falling block)", a -> {
            EntityType t = a.constant(EntityType.class);
            String name = a.word();
            Location at = a.spot();
            Material item = a.optionalMaterial();
            a.end();
            put(t, name, at, item);
        });
        verb("server", "stop", "stop", "disables the plug-in, then the Core, and ends", a -> {
            a.end();
            shutdown();
        });
        verb("server", "suggest", "suggest <player|console> <partial line...>",
                "prints the Core's tab completions for a partly typed command line (end it with _ for a new empty word)", a -> {
            CommandSender s = a.option("console") != null ? server.getConsoleSender() : a.player();
            String line = a.rest();
            if (line.endsWith("_")) line = line.substring(0, line.length() - 1) + " ";
            List<String> got = api().command().suggest(s, line);
            Out.line("suggestions: " + (got.isEmpty() ? "(none)" : String.join(", ", got)));
        });

        verb("players", "join", "join <name> [op] [nopanels]",
                "a player joins (op: as operator; nopanels: a client that cannot show Core panels)", a -> {
            String n = a.word();
            boolean op = false, panels = true;
            for (String o; (o = a.option("op", "nopanels")) != null; ) {
                if (o.equals("op")) op = true; else panels = false;
            }
            a.end();
            HostPlayer p = server.player(n);
            if (p != null && p.isOnline()) throw new Args.Bad(n + " is already online");
            if (server.getPluginManager().getPlugin(n) != null || a.find(n) != null) throw new Args.Bad("the name " + n + " is taken");
            server.join(n, op, panels);
        });
        verb("players", "quit", "quit <player>", "the player leaves", a -> {
            HostPlayer p = a.player();
            a.end();
            server.quit(p);
        });
        verb("players", "perm", "perm <player> set <node> [true|false] | perm <player> unset <node>",
                "sets (true unless false is given) or unsets a permission on the player", a -> {
            HostPlayer p = a.player();
            String how = a.option("set", "unset");
            if (how == null) throw new Args.Bad("set or unset expected");
            String node = a.word();
            Boolean value = how.equals("unset") ? null : !"false".equals(a.option("true", "false"));
            a.end();
            p.setPermission(node, value);
        });
        verb("players", "gamemode", "gamemode <player> <survival|creative|adventure|spectator>", "sets the game mode", a -> {
            HostPlayer p = a.player();
            GameMode m = a.constant(GameMode.class);
            a.end();
            p.setGameMode(m);
        });
        verb("players", "fly", "fly <player> on|up|off",
                "on: may fly; up: may fly and is flying, off the ground; off: flight taken (in the air it stays off the ground until damage FALL)", a -> {
            HostPlayer p = a.player();
            String how = a.option("on", "up", "off");
            if (how == null) throw new Args.Bad("on, up or off expected");
            a.end();
            p.setAllowFlight(!how.equals("off"));
            if (how.equals("up")) {
                p.setFlying(true);
                p.setOnGround(false);
            }
        });
        verb("players", "state", "state <player>", "prints what the player (online or not) is: place, game mode, flight, walk speed, time, weather, health, food, effects", a -> {
            String n = a.word();
            HostPlayer p = server.player(n);
            a.end();
            if (p == null) throw new Args.Bad("no player " + n);
            Out.line(p.getName() + " state: at " + Args.xyz(p.getLocation()) + " in " + p.getWorld().getName() + ", "
                    + p.getGameMode().name().toLowerCase(Locale.ROOT) + ", flight " + p.getAllowFlight() + (p.isFlying() ? " flying" : "")
                    + ", walk " + p.getWalkSpeed() + ", time " + (p.isPlayerTimeRelative() ? "world" : p.getPlayerTimeOffset())
                    + ", weather " + (p.getPlayerWeather() == null ? "world" : p.getPlayerWeather()) + ", health " + Args.num(p.getHealth())
                    + ", food " + p.getFoodLevel() + ", effects " + p.getActivePotionEffects());
        });
        verb("players", "say", "say <player> <text...>",
                "the player chats (AsyncPlayerChatEvent; an open dialog takes the line); recipients see it unless cancelled", a -> {
            HostPlayer p = a.player();
            String text = a.rest();
            if (text.isEmpty()) throw new Args.Bad("missing text");
            AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(p, text, new LinkedHashSet<>(server.players()));
            // The chat event runs on the thread acting out the console line. A Bukkit server fires
            // AsyncPlayerChatEvent for typed chat off its main thread.
            if (server.fire(e)) for (Player r : e.getRecipients()) r.sendMessage("<" + p.getName() + "> " + e.getMessage());
        });
        verb("players", "walk", "walk <player> <x> <y> <z>",
                "the player walks there (PlayerMoveEvent); the Core's region enter/leave events follow on the next tick", a -> {
            HostPlayer p = a.player();
            Location from = p.getLocation();
            Location to = a.spot();
            a.end();
            to.setYaw(from.getYaw());
            to.setPitch(from.getPitch());
            PlayerMoveEvent e = new PlayerMoveEvent(p, from, to);
            if (server.fire(e)) p.moveTo(e.getTo());
        });
        verb("players", "teleport tp", "teleport <player> <x> <y> <z> [world] [CAUSE]",
                "PlayerTeleportEvent with a cause (PLUGIN if not given; e.g. ENDER_PEARL, CHORUS_FRUIT, COMMAND)", a -> {
            HostPlayer p = a.player();
            Location to = a.spot();
            TeleportCause cause = TeleportCause.PLUGIN;
            while (a.more()) {
                String w = a.peek();
                if (server.world(w) != null) {
                    to.setWorld(server.world(a.word()));
                } else {
                    cause = a.constant(TeleportCause.class);
                }
            }
            p.teleport(to, cause);
        });

        verb("menus", "show", "show <player>", "prints what the player has open: a chest with its slots, or a Core panel", a -> {
            HostPlayer p = a.player();
            a.end();
            if (p.openTop() != null) p.show();
            else panels().show(p);
        });
        verb("menus", "menu", "menu <player> [<plugin>:<panel>]",
                "lists the player's Core main-menu entries, or opens one as the Core menu does", a -> {
            HostPlayer p = a.player();
            String entry = a.more() ? a.word() : null;
            a.end();
            if (entry == null) {
                panels().menu(p);
                return;
            }
            int colon = entry.indexOf(':');
            if (colon < 1) throw new Args.Bad("<plugin>:<panel> expected");
            panels().openEntry(p, entry.substring(0, colon), entry.substring(colon + 1));
        });
        verb("menus", "click", "click <player> <slot> [left|right|shift-left|shift-right]",
                "clicks a slot of the open chest (InventoryClickEvent, raw slot); the chest redraws on the next tick", a -> {
            HostPlayer p = a.player();
            int slot = a.integer();
            ClickType click = a.more() ? a.constant(ClickType.class) : ClickType.LEFT;
            a.end();
            Inventory top = chest(p);
            server.fire(new InventoryClickEvent(top, p, slot, click));
        });
        verb("menus", "drag", "drag <player> <slot> [slot...]", "drags over slots of the open chest (InventoryDragEvent)", a -> {
            HostPlayer p = a.player();
            Set<Integer> slots = new LinkedHashSet<>();
            slots.add(a.integer());
            while (a.more()) slots.add(a.integer());
            server.fire(new InventoryDragEvent(chest(p), p, slots));
        });
        verb("menus", "press", "press <player> <widget>", "presses a button of the open Core panel", a -> {
            HostPlayer p = a.player();
            String id = a.word();
            a.end();
            panels().press(p, id);
        });
        verb("menus", "toggle", "toggle <player> <widget> on|off", "sets a toggle of the open Core panel", a -> {
            HostPlayer p = a.player();
            String id = a.word();
            String v = a.option("on", "off", "true", "false");
            if (v == null) throw new Args.Bad("on or off expected");
            a.end();
            panels().toggle(p, id, v.equals("on") || v.equals("true"));
        });
        verb("menus", "select tab row", "select|tab|row <player> <widget> <key>",
                "chooses an option of a select, a tab of tabs or a row of a table in the open Core panel", a -> {
            HostPlayer p = a.player();
            String id = a.word();
            String key = a.word();
            a.end();
            panels().select(p, id, key);
        });
        verb("menus", "input", "input <player> <widget> <text...>", "types text into an input of the open Core panel", a -> {
            HostPlayer p = a.player();
            String id = a.word();
            panels().input(p, id, a.rest());
        });
        verb("menus", "number slide", "number|slide <player> <widget> <value>",
                "sets a number field or slider of the open Core panel", a -> {
            HostPlayer p = a.player();
            String id = a.word();
            double v = a.number();
            a.end();
            panels().number(p, id, v);
        });
        verb("menus", "button", "button <player> <label or id>",
                "presses a chat button the player was shown (newest with that label, e.g. [Open] or button-3)", a -> {
            HostPlayer p = a.player();
            String which = a.rest();
            if (which.isEmpty()) throw new Args.Bad("missing label");
            if (!api().message().chat().press(p, which)) Out.line("error: no chat button " + which);
        });
        verb("menus", "pick", "pick <player> [name...]", "answers the open player picker with names (none: cancel)", a -> {
            HostPlayer p = a.player();
            List<String> names = new ArrayList<>();
            while (a.more()) names.add(a.word());
            api().gui().pickers().pick(p, names);
        });
        verb("menus", "close", "close <player>", "closes the player's chest or Core panel", a -> {
            HostPlayer p = a.player();
            a.end();
            boolean chest = p.openTop() != null;
            if (chest) p.closeInventory();
            if (!panels().close(p) && !chest) Out.line("error: " + p.getName() + " has nothing open");
        });

        verb("core", "placeholders", "placeholders <player|-> <text...>",
                "fills the Core's %namespace_key% placeholders into the text for the player (- : none)", a -> {
            String who = a.word();
            Player p = who.equals("-") ? null : server.player(who);
            if (!who.equals("-") && (p == null || !p.isOnline())) throw new Args.Bad("no player " + who + " is online");
            Out.line("filled: " + api().placeholders().fill(p, a.rest()));
        });
        verb("core", "admin", "admin | admin <player|console> <module> <action> [arg]",
                "lists the Core admin actions, or runs one as the player or the console", a -> {
            if (!a.more()) {
                List<String> all = api().admin().list();
                if (all.isEmpty()) Out.line("admin: (no actions)");
                for (String s : all) Out.line("admin: " + s);
                return;
            }
            String who = a.word();
            CommandSender s = who.equalsIgnoreCase("console") ? server.getConsoleSender() : server.player(who);
            if (s == null || (s instanceof HostPlayer hp && !hp.isOnline())) throw new Args.Bad("no player " + who + " is online");
            String module = a.word(), action = a.word();
            String arg = a.rest();
            api().admin().run(s, module, action, arg.isEmpty() ? null : arg);
        });
        verb("core", "setting", "setting | setting <plugin> <path> <value>",
                "lists the Core config editor's settings, or changes one as the editor does", a -> {
            if (!a.more()) {
                List<String> all = api().settings().config().list();
                if (all.isEmpty()) Out.line("setting: (none)");
                for (String s : all) Out.line("setting: " + s);
                return;
            }
            String owner = a.word(), path = a.word(), value = a.word();
            a.end();
            Out.line("setting: " + api().settings().config().change(owner, path, value));
        });
        verb("core", "offer", "offer <plugin> <id> [player|area] [label...]",
                "another plug-in offers an area flag to the Core (kind player unless area)", a -> {
            String owner = a.word(), id = a.word();
            String kind = a.option("player", "area");
            String label = a.rest();
            AreaFlag f = api().area().flags().offer(owner, id,
                    "area".equals(kind) ? AreaFlag.Kind.AREA : AreaFlag.Kind.PLAYER, label.isEmpty() ? null : label, null);
            Out.line("offered " + f.key() + " (" + f.kind().name().toLowerCase(Locale.ROOT) + ")");
        });
        verb("core", "ask", "ask <flag key> <player> [<x> <y> <z>]",
                "asks the Core for an offered flag's answer for the player at the spot (the player's spot if not given)", a -> {
            String key = a.word().toLowerCase(Locale.ROOT);
            HostPlayer p = a.player();
            Location at = a.more() ? a.spot() : p.getLocation();
            a.end();
            AreaFlag flag = null;
            for (AreaFlag f : api().area().flags().all()) if (f.key().equals(key)) flag = f;
            if (flag == null) throw new Args.Bad("no plug-in offers " + key);
            Boolean answer = api().area().flags().ask(flag, p, at);
            Out.line("flag " + key + " for " + p.getName() + " at " + Args.xyz(at) + ": "
                    + (answer == null ? "no opinion" : answer ? "allow" : "deny"));
        });
        verb("core", "guards", "guards <x> <y> <z> [player] [@world]",
                "asks the edit guards about the chunk section holding the block, as a Core block tool does (player: the editor)", a -> {
            Block b = a.block();
            HostPlayer p = null;
            if (a.more()) {
                String n = a.word();
                p = server.player(n);
                if (p == null) throw new Args.Bad("no player " + n);
            }
            a.end();
            int cx = b.getX() >> 4, cz = b.getZ() >> 4, minY = b.getY() >> 4 << 4, maxY = minY + 15;
            UUID actor = p == null ? null : p.getUniqueId();
            List<String> lines = api().area().editGuards().summary(b.getWorld(), actor, cx, cz, minY, maxY);
            Out.line("edit guards for chunk " + cx + " " + cz + " y " + minY + ".." + maxY + " in " + b.getWorld().getName()
                    + (p == null ? " (no actor)" : " as " + p.getName()) + ":" + (lines.isEmpty() ? " (no guard registered)" : ""));
            for (String l : lines) Out.line("  " + l);
        });
        verb("core", "sync", "sync <plugin> <kind> [<id> <x1> <z1> <x2> <z2>] [@world]",
                "another plug-in syncs its Core regions of a kind: one full-height box, or none (RegionService.sync)", a -> {
            String owner = a.word(), kind = a.word();
            List<Region> rs = new ArrayList<>();
            if (a.more()) {
                String id = a.word();
                int x1 = a.integer(), z1 = a.integer(), x2 = a.integer(), z2 = a.integer();
                rs.add(Region.of(kind, id, new RegionShape.Box(a.world().getUID(), x1, -64, z1, x2, 319, z2)));
            }
            a.end();
            api().area().regions().sync(owner, kind, rs);
            Out.line("synced " + rs.size() + " " + kind + " region(s) of " + owner);
        });
        verb("core", "regions", "regions <x> <y> <z> [@world]", "lists the Core regions at the block, highest priority first", a -> {
            Block b = a.block();
            a.end();
            List<Region> rs = api().area().regions().at(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ());
            Out.line("regions at " + Args.xyz(b) + " in " + b.getWorld().getName() + ":" + (rs.isEmpty() ? " (none)" : ""));
            for (Region r : rs) Out.line("  " + r);
        });
    }

    // ------------------------------------------------------------------ helpers for the verbs

    static PanelsInterface panels() {
        return api().gui().panels();
    }

    private static Inventory chest(HostPlayer p) {
        Inventory top = p.openTop();
        if (top == null) throw new Args.Bad(p.getName() + " has no chest open");
        return top;
    }

    /** A new named entity; MATERIAL sets its item (frame item, dropped item, falling block). */
    Entity put(EntityType t, String name, Location at, Material item) {
        if (t == EntityType.PLAYER) throw new Args.Bad("players join; they are not put");
        Args probe = new Args(server, List.of());
        if (name != null && (probe.find(name) != null || server.player(name) != null)) {
            throw new Args.Bad("the name " + name + " is taken");
        }
        Entity e = HostEntity.spawn((HostWorld) at.getWorld(), t, name, at);
        if (item != null) HostEntity.of(e).setItem(new ItemStack(item));
        return e;
    }
}
