/*
 * Builds the declarative command tree for /protect, in which each branch parses its arguments and
 * hands them to one ProtectPlugin method. The bare command opens the menu for permitted players,
 * or prints the area list and help text to console admins. Every administration branch is wrapped
 * twice. console() requires vystormprotect.admin and hides the branch from players. legacy() runs
 * the handler and then sends players a menu hint. Tab completion goes through forConsole, so
 * players never get suggestions. Its value functions are re-evaluated on each completion, so the
 * current area names, worlds and online players are offered without rebuilding the tree.
 */
package at.pelnolin.vystormprotect;

import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandContext;
import Vystorm.vystorm_core.commands.CommandHandler;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.commands.Suggester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** The declarative /protect command tree. Argument suggestions are only offered to the console. */
final class ProtectCommands {

    /**
     * Holds only static factories, so it is never instantiated.
     */
    private ProtectCommands() {
    }

    /**
     * Any sender that is not a Player counts as console here; this predicate gates both branch
     * visibility and the suggestions below.
     */
    static final Predicate<CommandSender> CONSOLE = sender -> !(sender instanceof Player);

    private static Suggester areas(ProtectPlugin p) {
        // Calls p.names() on every completion rather than once, so newly created or renamed areas
        // show up immediately; the typed prefix is lowercased before matching.
        return forConsole(ctx -> p.names(), true);
    }

    /** Suggest the values matching the typed prefix to the console; players get no suggestions here. */
    private static Suggester forConsole(Function<CommandContext, List<String>> values, boolean lower) {
        // Only the typed prefix is lowercased, never the candidate values, which are matched with
        // a case-sensitive startsWith. For example, with lower=true, typing "Sp" becomes "sp" and
        // matches "spawn", but would not match a value written "Spawn".
        return (ctx, prefix) -> {
            // Player senders get an empty list before the value function runs, so that function is
            // never evaluated for them.
            if (ctx.sender() instanceof Player) {
                return List.of();
            }
            // An empty prefix stays empty and matches every value, so an untyped argument lists
            // everything.
            String start = lower ? prefix.toLowerCase(Locale.ROOT) : prefix;
            return values.apply(ctx).stream().filter(n -> n.startsWith(start)).toList();
        };
    }

    private static Arg<String> area(ProtectPlugin p) {
        return Arg.word("area").suggests(areas(p));
    }

    private static Arg<String> world(ProtectPlugin p) {
        // Passes lower=false, so the typed prefix keeps its case when compared against
        // p.publicWorlds().
        return Arg.word("world").suggests(forConsole(ctx -> p.publicWorlds(), false));
    }

    /** A choice argument the console can complete with its keys. */
    static Arg<String> choice(String id, String... keys) {
        // The keys are read once, when the tree is built, and the same list is reused for every
        // completion of this argument.
        Arg<String> arg = Arg.choice(id, keys);
        List<String> words = arg.keys();
        return arg.suggests(forConsole(ctx -> words, true));
    }

    /** Administration branches: require vystormprotect.admin and are only visible to the console. */
    private static CommandSpec.Builder console(CommandSpec.Builder s) {
        // Both conditions apply to every branch built through this helper; bypass is the only
        // branch that skips it.
        return s.permission("vystormprotect.admin").visibleWhen(CONSOLE);
    }

    /** Runs the handler, then reminds players that the menu exists. */
    private static CommandHandler legacy(ProtectPlugin p, CommandHandler handler) {
        // The hint is sent only after the handler returns normally; if the handler throws, no hint
        // follows.
        return ctx -> {
            handler.execute(ctx);
            if (ctx.isPlayer()) {
                p.lang().send(ctx.sender(), "menu-hint");
            }
        };
    }

    /**
     * Called once with the plugin to produce the complete tree. All handlers close over p, so they
     * act on that plugin instance.
     */
    static CommandSpec spec(ProtectPlugin p) {
        // Help generation is turned off and the alias vprotect maps to the same tree. Optional
        // arguments fall back through getOr. The spawn radius defaults to 32, while create passes
        // a null radius through to p.create. value defaults to "", and info, show and the public
        // branches pass null for a missing area or world. Radius arguments are bounded to 0..4096
        // and priority to 0..10000. delete passes a boolean that is true only when the confirm
        // word was given.
        return CommandSpec.command("protect").aliases("vprotect").help(false)
                .executes(ctx -> {
                    // The bare command has three outcomes: a player gets the menu or
                    // no-permission, a console admin gets the listing, and any other sender gets
                    // no-permission.
                    if (ctx.isPlayer()) {
                        // The admin permission opens the menu on its own; otherwise the plugin's
                        // mayOpenMenu decides.
                        if (ctx.player().hasPermission("vystormprotect.admin")
                                || p.mayOpenMenu(ctx.player())) {
                            p.openMenu(ctx.player());
                        } else {
                            p.lang().send(ctx.sender(), "no-permission");
                        }
                    } else if (ctx.sender().hasPermission("vystormprotect.admin")) {
                        // Console admins see the area list first, then the console help and limits
                        // help messages, in that order.
                        p.list(ctx.sender());
                        p.lang().send(ctx.sender(), "console-help");
                        p.lang().send(ctx.sender(), "limits-help");
                    } else {
                        // Reached only by a non-player sender that lacks vystormprotect.admin.
                        p.lang().send(ctx.sender(), "no-permission");
                    }
                })
                .sub("spawn", s -> console(s).arg(Arg.integer("radius", 0, Area.MAX_RADIUS).optional())
                        .executes(legacy(p, ctx -> p.protectSpawn(ctx.sender(),
                                ctx.<Integer>getOr("radius", ProtectPanels.NEW_RADIUS)))))
                .sub("create", s -> console(s).playerOnly().arg(Arg.word("name"))
                        .arg(Arg.integer("radius", 0, Area.MAX_RADIUS).optional())
                        .executes(legacy(p, ctx -> p.create(ctx.player(), ctx.get("name"),
                                ctx.<Integer>getOr("radius", null)))))
                .sub("list", s -> console(s)
                        .executes(legacy(p, ctx -> p.list(ctx.sender()))))
                .sub("info", s -> console(s).arg(area(p).optional())
                        .executes(legacy(p, ctx -> p.info(ctx.sender(), ctx.getOr("area", null)))))
                .sub("rename", s -> console(s).arg(area(p)).arg(Arg.word("new"))
                        .executes(legacy(p, ctx -> p.rename(ctx.sender(), ctx.get("area"), ctx.get("new")))))
                .sub("radius", s -> console(s).arg(area(p)).arg(Arg.integer("radius", 0, Area.MAX_RADIUS))
                        .executes(legacy(p, ctx -> p.radius(ctx.sender(), ctx.get("area"), ctx.get("radius")))))
                .sub("height", s -> console(s).arg(area(p))
                        .arg(Arg.word("min").suggests(forConsole(ctx -> List.of("off"), false)))
                        .arg(Arg.integer("max").optional())
                        .executes(legacy(p, ctx -> p.height(ctx.sender(), ctx.get("area"),
                                ctx.get("min"), ctx.<Integer>getOr("max", null)))))
                .sub("center", s -> console(s).playerOnly().arg(area(p))
                        .executes(legacy(p, ctx -> p.centre(ctx.player(), ctx.get("area")))))
                .sub("shape", s -> console(s).arg(area(p)).arg(choice("shape", "circle", "square"))
                        .executes(legacy(p, ctx -> p.shape(ctx.sender(), ctx.get("area"), ctx.get("shape")))))
                .sub("flag",  s -> console(s).arg(area(p))
                        .arg(Arg.word("flag").suggests(forConsole(ctx -> Flag.keys(), true)))
                        .arg(choice("state", "deny", "allow", "inherit"))
                        .arg(Arg.word("for").optional()).arg(Arg.word("who").optional())
                        .executes(legacy(p, ctx -> {
                            // The optional "for" word decides which flag overload runs. Without
                            // it, the four-argument form sets the flag for the area as a whole.
                            // With it, the six-argument form also receives kind and "who", which
                            // may still be null.
                            String kind = ctx.getOr("for", null);
                            if (kind == null) {
                                // Any typed "who" is ignored on this path, because it only matters
                                // once "for" is present.
                                p.flag(ctx.sender(), ctx.get("area"), ctx.get("flag"), ctx.get("state"));
                            } else {
                                p.flag(ctx.sender(), ctx.get("area"), ctx.get("flag"), ctx.get("state"),
                                        kind, ctx.getOr("who", null));
                            }
                        })))
                .sub("group", s -> console(s).arg(Arg.word("group"))
                        .arg(choice("action", "create", "delete", "priority", "permission",
                                "add", "remove", "right", "preset", "manage", "attach", "detach", "info"))
                        .arg(Arg.word("first").optional()).arg(Arg.word("second").optional())
                        .executes(legacy(p, ctx -> p.group(ctx.sender(), ctx.get("group"),
                                ctx.get("action"), ctx.getOr("first", null), ctx.getOr("second", null)))))
                .sub("value", s -> console(s).arg(area(p))
                        .arg(Arg.word("rule").suggests(forConsole(ctx ->
                                Arrays.stream(Rule.values()).map(r -> r.key).toList(), true)))
                        .arg(Arg.greedy("value").optional())
                        .executes(legacy(p, ctx -> p.value(ctx.sender(), ctx.get("area"),
                                ctx.get("rule"), ctx.getOr("value", "")))))
                .sub("lists", s -> console(s).arg(area(p))
                        .arg(Arg.word("list").suggests(forConsole(ctx ->
                                Arrays.stream(ListRule.values()).map(r -> r.key).toList(), true)))
                        .arg(choice("action", "add", "remove", "mode", "clear"))
                        .arg(Arg.word("item").optional())
                        .executes(legacy(p, ctx -> p.list(ctx.sender(), ctx.get("area"),
                                ctx.get("list"), ctx.get("action"), ctx.getOr("item", null)))))
                .sub("preset",     s -> console(s).arg(area(p)).arg(choice("preset", Presets.NAMES.toArray(String[]::new)))
                        .executes(legacy(p, ctx -> p.preset(ctx.sender(), ctx.get("area"), ctx.get("preset")))))
                .sub("kind",       s -> console(s).arg(area(p)).arg(choice("kind", "spawn", "safe"))
                        .executes(legacy(p, ctx -> p.kind(ctx.sender(), ctx.get("area"), ctx.get("kind")))))
                .sub("priority",   s -> console(s).arg(area(p)).arg(Arg.integer("priority", 0, Area.MAX_PRIORITY))
                        .executes(legacy(p, ctx -> p.priority(ctx.sender(), ctx.get("area"), ctx.get("priority")))))
                .sub("difficulty", s -> console(s).arg(area(p)).arg(Arg.word("value").suggests(
                                forConsole(ctx -> List.of("off", "peaceful-zone"), false)))
                        .executes(legacy(p, ctx -> p.difficulty(ctx.sender(), ctx.get("area"),
                                ctx.get("value")))))
                .sub("member",     s -> console(s).arg(area(p)).arg(choice("action", "add", "remove", "list"))
                        .arg(Arg.word("player").optional()).arg(choice("role", "builder", "manager").optional())
                        .arg(Arg.word("time").suggests(forConsole(ctx -> List.of("1h", "1d", "7d", "forever"), true)).optional())
                        .executes(legacy(p, ctx -> {
                            // As with flag, the optional time chooses the overload. Player and
                            // role are passed through even when null, for example for "member
                            // <area> list", which needs neither.
                            String time = ctx.getOr("time", null);
                            if (time == null) {
                                // No time was given, so the shorter overload runs with whatever
                                // player and role were typed.
                                p.member(ctx.sender(), ctx.get("area"), ctx.get("action"),
                                        ctx.getOr("player", null), ctx.getOr("role", null));
                            } else {
                                // Time is passed as the raw typed word; suggestions offer 1h, 1d,
                                // 7d and forever, but any word is accepted here.
                                p.member(ctx.sender(), ctx.get("area"), ctx.get("action"),
                                        ctx.getOr("player", null), ctx.getOr("role", null), time);
                            }
                        })))
                .sub("tp",         s -> console(s).playerOnly().arg(area(p))
                        .executes(legacy(p, ctx -> p.teleport(ctx.player(), ctx.get("area")))))
                .sub("delete",     s -> console(s).arg(area(p)).arg(choice("confirm", "confirm").optional())
                        .executes(legacy(p, ctx -> p.delete(ctx.sender(), ctx.get("area"), ctx.has("confirm")))))
                .sub("show",       s -> console(s).playerOnly()
                        .visibleWhen(() -> p.on(Feature.BORDER)).arg(area(p).optional())
                        .executes(legacy(p, ctx -> p.show(ctx.player(), ctx.getOr("area", null)))))
                .sub("public",     s -> console(s).arg(world(p).optional())
                        .executes(legacy(p, ctx -> p.publicInfo(ctx.sender(), ctx.getOr("world", null))))
                        .sub("flag",  f -> console(f)
                                .arg(Arg.word("flag").suggests(forConsole(ctx -> Flag.keys().stream()
                                        .filter(k -> PublicRegion.offered(Flag.byKey(k))).toList(), true)))
                                .arg(choice("state", "deny", "allow", "unset", "inherit"))
                                .arg(world(p).optional())
                                .executes(legacy(p, ctx -> p.publicFlag(ctx.sender(), ctx.get("flag"),
                                        ctx.get("state"), ctx.getOr("world", null)))))
                        .sub("on",   f -> console(f).arg(world(p).optional())
                                .arg(Arg.word("confirm").suggests(forConsole(ctx -> List.of("confirm"), true)).optional())
                                .executes(legacy(p, ctx -> {
                            // `public on confirm`: a lone "confirm" is the acknowledgement, not a world name.
                            String w = ctx.getOr("world", null);
                            // Optional arguments fill in order, so "public on confirm" puts
                            // "confirm" into the world slot and leaves c null.
                            String c = ctx.getOr("confirm", null);
                            // Example: "public on confirm" gives w="confirm" and c=null, which
                            // becomes w=null and c="confirm" and so acts on the default world.
                            // "public on lobby confirm" fills both slots and is left as is.
                            if ("confirm".equalsIgnoreCase(w) && c == null) {
                                w = null;
                                c = "confirm";
                            }
                            // Only the word confirm, in any letter case, counts as the
                            // acknowledgement; any other second word passes false.
                            p.publicOn(ctx.sender(), w, "confirm".equalsIgnoreCase(c));
                        })))
                        .sub("off",  f -> console(f).arg(world(p).optional())
                                .executes(legacy(p, ctx -> p.publicOff(ctx.sender(), ctx.getOr("world", null)))))
                        .sub("reset", f -> console(f).arg(world(p).optional())
                                .executes(legacy(p, ctx -> p.publicReset(ctx.sender(), ctx.getOr("world", null)))))
                        .sub("copy",  f -> console(f).arg(world(p).optional())
                                .executes(legacy(p, ctx -> {
                            // The world is resolved through p.publicWorld with the sender and the
                            // typed name, which may be null.
                            String w = p.publicWorld(ctx.sender(), ctx.getOr("world", null));
                            // The copy is skipped when that resolution returns null.
                            if (w != null) {
                                p.copyPublic(ctx.sender(), w);
                            }
                        })))
                        .sub("lists", f -> console(f)
                                .arg(Arg.word("list").suggests(forConsole(ctx -> PublicRegion.LISTS.stream()
                                        .map(r -> r.key).toList(), true)))
                                .arg(choice("action", "add", "remove", "mode", "clear"))
                                .arg(Arg.word("first").optional()).arg(Arg.word("second").optional())
                                .executes(legacy(p, ctx -> p.publicList(ctx.sender(),
                                        ctx.get("list"), ctx.get("action"),
                                        ctx.getOr("first", null), ctx.getOr("second", null)))))
                        .sub("group", f -> console(f).arg(Arg.word("group"))
                                .arg(choice("action", "create", "delete", "permission", "priority", "right"))
                                .arg(Arg.word("first").optional()).arg(Arg.word("second").optional())
                                .arg(Arg.word("third").optional())
                                .executes(legacy(p, ctx -> p.publicGroup(ctx.sender(), ctx.get("group"),
                                        ctx.get("action"), ctx.getOr("first", null),
                                        ctx.getOr("second", null), ctx.getOr("third", null))))))
                .sub("bypass", s -> s.playerOnly().permission("vystormprotect.bypass")
                        .executes(ctx -> p.bypass(ctx.player())))
                .sub("reload", s -> console(s).executes(legacy(p, ctx -> p.reload(ctx.sender()))))
                .sub("fixflight", s -> console(s).arg(Arg.word("player").suggests(
                        forConsole(ctx -> {
                            // A new list is built on each completion, with the literal
                            // "all-online" first and then every currently online player's name.
                            List<String> names = new ArrayList<>(List.of("all-online"));
                            for (Player online : Bukkit.getOnlinePlayers()) {
                                names.add(online.getName());
                            }
                            // Because lower is false for this argument, the typed prefix must
                            // match the player names' case exactly.
                            return names;
                        }, false)))
                        .executes(legacy(p, ctx -> p.fixFlight(ctx.sender(), ctx.get("player")))))
                .build();
    }
}
