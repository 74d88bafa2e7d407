// Stand-in for the Core's Vystorm.vystorm_core.commands.CommandSpec: a declarative command tree node.
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.bukkit.command.CommandSender;

public final class CommandSpec {
    final String name;
    final List<String> aliases;
    final boolean help;
    final CommandHandler handler;
    final Map<String, CommandSpec> subs;
    final String permission;
    final List<Predicate<CommandSender>> visibleWhen;
    final boolean playerOnly;
    final List<Arg<?>> args;

    private CommandSpec(Builder b) {
        name = b.name;
        aliases = List.copyOf(b.aliases);
        help = b.help;
        handler = b.handler;
        subs = new LinkedHashMap<>(b.subs);
        permission = b.permission;
        visibleWhen = List.copyOf(b.visibleWhen);
        playerOnly = b.playerOnly;
        args = List.copyOf(b.args);
    }

    public static Builder command(String name) { return new Builder(name); }

    /** Whether the sender may see this node: it holds the permission and every visibleWhen answers true. */
    boolean visibleTo(CommandSender sender) {
        if (permission != null && !sender.hasPermission(permission)) return false;
        for (Predicate<CommandSender> p : visibleWhen) if (!p.test(sender)) return false;
        return true;
    }

    public static final class Builder {
        private final String name;
        private final List<String> aliases = new ArrayList<>();
        private boolean help = true;
        private CommandHandler handler;
        private final Map<String, CommandSpec> subs = new LinkedHashMap<>();
        private String permission;
        private final List<Predicate<CommandSender>> visibleWhen = new ArrayList<>();
        private boolean playerOnly;
        private final List<Arg<?>> args = new ArrayList<>();

        private Builder(String name) { this.name = name; }

        public Builder aliases(String... names) { aliases.addAll(List.of(names)); return this; }

        public Builder help(boolean on) { help = on; return this; }

        public Builder executes(CommandHandler h) { handler = h; return this; }

        public Builder sub(String sub, UnaryOperator<Builder> configure) {
            subs.put(sub, configure.apply(new Builder(sub)).build());
            return this;
        }

        public Builder permission(String node) { permission = node; return this; }

        public Builder visibleWhen(Predicate<CommandSender> test) { visibleWhen.add(test); return this; }

        public Builder visibleWhen(BooleanSupplier test) { visibleWhen.add(s -> test.getAsBoolean()); return this; }

        public Builder playerOnly() { playerOnly = true; return this; }

        public Builder arg(Arg<?> arg) { args.add(arg); return this; }

        public CommandSpec build() { return new CommandSpec(this); }
    }
}
