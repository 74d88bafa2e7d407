// Stand-in for the Core's command service (core.command()): registers command trees, parses, runs and completes them.
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import Vystorm.vystorm_core.lang.Lang;
import host.Out;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public final class Commands {
    static final String NO_PERMISSION = "You do not have permission.";

    private record Registered(Plugin owner, Lang lang, CommandSpec root) {
    }

    /** Labels (names and aliases, lower case) to their trees. */
    private final Map<String, Registered> labels = new LinkedHashMap<>();
    /** The command tree each online player was last sent, as text. */
    private final Map<String, String> sent = new HashMap<>();

    public Commands(Plugin core) {
        Listener l = new Listener() { };
        var pm = core.getServer().getPluginManager();
        pm.registerEvent(PlayerJoinEvent.class, l, EventPriority.MONITOR,
                (x, e) -> sent.put(((PlayerJoinEvent) e).getPlayer().getName(), tree(((PlayerJoinEvent) e).getPlayer())), core, false);
        pm.registerEvent(PlayerQuitEvent.class, l, EventPriority.MONITOR,
                (x, e) -> sent.remove(((PlayerQuitEvent) e).getPlayer().getName()), core, false);
    }

    public void register(Plugin owner, Lang lang, CommandSpec spec) {
        Registered r = new Registered(owner, lang, spec);
        labels.put(spec.name.toLowerCase(Locale.ROOT), r);
        for (String a : spec.aliases) labels.put(a.toLowerCase(Locale.ROOT), r);
        for (Player p : Bukkit.getOnlinePlayers()) sent.put(p.getName(), tree(p));
    }

    /** Re-reads visibility and resends the command tree to each online player whose visible tree changed. */
    public void refresh() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            String now = tree(p);
            if (!now.equals(sent.put(p.getName(), now))) Out.line(p.getName() + " commands: " + now);
        }
    }

    /** The commands a sender can see: "/protect (/vprotect): bypass, public(on, off)". */
    private String tree(CommandSender s) {
        List<String> out = new ArrayList<>();
        for (Registered r : new java.util.LinkedHashSet<>(labels.values())) {
            if (!r.root.visibleTo(s)) continue;
            StringBuilder b = new StringBuilder("/" + r.root.name);
            for (String a : r.root.aliases) b.append(" /").append(a);
            String subs = subs(s, r.root);
            out.add(b + ": " + (subs.isEmpty() ? "-" : subs));
        }
        return out.isEmpty() ? "-" : String.join("; ", out);
    }

    private static String subs(CommandSender s, CommandSpec node) {
        List<String> out = new ArrayList<>();
        for (CommandSpec sub : node.subs.values()) {
            if (!sub.visibleTo(s)) continue;
            String inner = subs(s, sub);
            out.add(inner.isEmpty() ? sub.name : sub.name + "(" + inner + ")");
        }
        return String.join(", ", out);
    }

    /** Runs a command line (without the slash). False when no registered command has that name. */
    public boolean dispatch(CommandSender sender, String line) {
        String trimmed = line == null ? "" : line.strip();
        if (trimmed.startsWith("/")) trimmed = trimmed.substring(1);
        if (trimmed.isEmpty()) return false;
        String[] tokens = trimmed.split("\\s+");
        String label = tokens[0].toLowerCase(Locale.ROOT);
        Registered r = labels.get(label);
        if (r == null) return false;
        if (!r.owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "': plug-in " + r.owner.getName() + " is disabled.");
            return true;
        }
        CommandSpec node = r.root;
        String path = "/" + label;
        int i = 1;
        while (true) {
            if (node.permission != null && !sender.hasPermission(node.permission)) {
                sender.sendMessage(NO_PERMISSION);
                return true;
            }
            if (i < tokens.length && node.subs.containsKey(tokens[i])) {
                node = node.subs.get(tokens[i]);
                path += " " + tokens[i++];
                continue;
            }
            if (node == r.root && node.help && i < tokens.length && tokens[i].equals("help")) {
                help(sender, r.root, path);
                return true;
            }
            break;
        }
        if (node.playerOnly && !(sender instanceof Player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        Map<String, Object> values = new HashMap<>();
        try {
            parse(node, tokens, i, values);
        } catch (IllegalArgumentException e) {
            sender.sendMessage(e.getMessage());
            sender.sendMessage("Usage: " + usage(sender, node, path));
            return true;
        }
        if (node.handler == null) {
            sender.sendMessage("Usage: " + usage(sender, node, path));
            return true;
        }
        try {
            node.handler.execute(new CommandContext(sender, values));
        } catch (RuntimeException e) {
            r.owner.getLogger().log(Level.SEVERE, "Unhandled exception executing '" + trimmed + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command.");
        }
        return true;
    }

    /** Fills the node's arguments from tokens[i..]: required ones always, optionals in order while tokens last. */
    private static void parse(CommandSpec node, String[] tokens, int i, Map<String, Object> values) {
        List<Arg<?>> args = node.args;
        for (int k = 0; k < args.size(); k++) {
            Arg<?> arg = args.get(k);
            int requiredAfter = 0;
            for (int j = k + 1; j < args.size(); j++) if (!args.get(j).optional) requiredAfter++;
            int left = tokens.length - i;
            if (arg.kind == Arg.Kind.GREEDY) {
                int take = left - requiredAfter;
                if (take > 0) {
                    values.put(arg.id, String.join(" ", Arrays.copyOfRange(tokens, i, i + take)));
                    i += take;
                } else if (!arg.optional) {
                    throw new IllegalArgumentException("Missing argument <" + arg.id + ">.");
                }
            } else if (!arg.optional || left > requiredAfter) {
                if (left == 0) throw new IllegalArgumentException("Missing argument <" + arg.id + ">.");
                values.put(arg.id, arg.parse(tokens[i++]));
            }
        }
        if (i < tokens.length) {
            throw new IllegalArgumentException(node.args.isEmpty() && !node.subs.isEmpty()
                    ? "Unknown sub-command '" + tokens[i] + "'." : "Too many arguments: '" + tokens[i] + "'.");
        }
    }

    private static String usage(CommandSender s, CommandSpec node, String path) {
        List<String> forms = new ArrayList<>();
        if (node.handler != null) {
            StringBuilder b = new StringBuilder(path);
            for (Arg<?> a : node.args) b.append(' ').append(a.usage());
            forms.add(b.toString());
        }
        List<String> subs = node.subs.values().stream().filter(c -> c.visibleTo(s)).map(c -> c.name).toList();
        if (!subs.isEmpty()) forms.add(path + " <" + String.join("|", subs) + ">");
        return forms.isEmpty() ? path : String.join(" or ", forms);
    }

    private static void help(CommandSender s, CommandSpec node, String path) {
        if (node.handler != null) s.sendMessage(usage(s, node, path));
        for (CommandSpec sub : node.subs.values()) if (sub.visibleTo(s)) help(s, sub, path + " " + sub.name);
    }

    /** Completions for the last (partly typed) token of a line without the slash. */
    public List<String> suggest(CommandSender sender, String partialLine) {
        String line = partialLine == null ? "" : partialLine.stripLeading();
        if (line.startsWith("/")) line = line.substring(1);
        List<String> toks = new ArrayList<>(List.of(line.strip().split("\\s+")));
        if (line.isBlank()) toks = new ArrayList<>(List.of(""));
        else if (Character.isWhitespace(line.charAt(line.length() - 1))) toks.add("");
        String last = toks.getLast();
        if (toks.size() == 1) {
            String p = last.toLowerCase(Locale.ROOT);
            return labels.entrySet().stream().filter(e -> e.getKey().startsWith(p) && e.getValue().root.visibleTo(sender))
                    .map(Map.Entry::getKey).toList();
        }
        Registered r = labels.get(toks.getFirst().toLowerCase(Locale.ROOT));
        if (r == null || !r.root.visibleTo(sender)) return List.of();
        CommandSpec node = r.root;
        int i = 1;
        while (i < toks.size() - 1 && node.subs.containsKey(toks.get(i)) && node.subs.get(toks.get(i)).visibleTo(sender)) {
            node = node.subs.get(toks.get(i++));
        }
        List<String> typed = toks.subList(i, toks.size() - 1);
        Map<String, Object> values = new HashMap<>();
        for (int k = 0; k < typed.size() && k < node.args.size(); k++) {
            try {
                values.put(node.args.get(k).id, node.args.get(k).parse(typed.get(k)));
            } catch (IllegalArgumentException ignored) {
                // a wrong earlier token leaves that value out
            }
        }
        List<String> out = new ArrayList<>();
        if (typed.isEmpty()) {
            for (CommandSpec sub : node.subs.values()) {
                if (sub.name.startsWith(last) && sub.visibleTo(sender)) out.add(sub.name);
            }
        }
        if (typed.size() < node.args.size()) {
            out.addAll(node.args.get(typed.size()).suggestions(new CommandContext(sender, values), last));
        }
        return out;
    }
}
