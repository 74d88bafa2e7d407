// Stand-in for the Core's Vystorm.vystorm_core.commands.Arg: one positional command argument.
package Vystorm.vystorm_core.commands;

import java.util.List;
import java.util.Locale;

public final class Arg<T> {
    enum Kind { WORD, INTEGER, GREEDY, CHOICE }

    final String id;
    final Kind kind;
    final int min, max;
    private final List<String> keys;
    Suggester suggester;
    boolean optional;

    private Arg(String id, Kind kind, int min, int max, List<String> keys) {
        this.id = id;
        this.kind = kind;
        this.min = min;
        this.max = max;
        this.keys = keys;
    }

    public static Arg<String> word(String id) { return new Arg<>(id, Kind.WORD, 0, 0, List.of()); }

    public static Arg<Integer> integer(String id, int min, int max) { return new Arg<>(id, Kind.INTEGER, min, max, List.of()); }

    public static Arg<Integer> integer(String id) { return integer(id, Integer.MIN_VALUE, Integer.MAX_VALUE); }

    public static Arg<String> greedy(String id) { return new Arg<>(id, Kind.GREEDY, 0, 0, List.of()); }

    public static Arg<String> choice(String id, String... keys) { return new Arg<>(id, Kind.CHOICE, 0, 0, List.of(keys)); }

    public List<String> keys() { return keys; }

    public Arg<T> suggests(Suggester suggester) {
        this.suggester = suggester;
        return this;
    }

    public Arg<T> optional() {
        this.optional = true;
        return this;
    }

    /** The parsed value of one token (or of the rest of the line for greedy). */
    Object parse(String token) {
        switch (kind) {
            case INTEGER -> {
                int v;
                try {
                    v = Integer.parseInt(token);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("'" + token + "' is not a whole number.");
                }
                if (v < min || v > max) {
                    throw new IllegalArgumentException(id + " must be between " + min + " and " + max + ", not " + v + ".");
                }
                return v;
            }
            case CHOICE -> {
                for (String k : keys) if (k.equalsIgnoreCase(token)) return k;
                throw new IllegalArgumentException("'" + token + "' is not one of " + String.join(", ", keys) + ".");
            }
            default -> {
                return token;
            }
        }
    }

    /** Suggestions for a partly typed token: the Suggester's, else the choice keys starting with it. */
    List<String> suggestions(CommandContext ctx, String prefix) {
        if (suggester != null) return suggester.suggest(ctx, prefix);
        String p = prefix.toLowerCase(Locale.ROOT);
        return keys.stream().filter(k -> k.toLowerCase(Locale.ROOT).startsWith(p)).toList();
    }

    String usage() {
        String body = switch (kind) {
            case CHOICE -> String.join("|", keys);
            case GREEDY -> id + "...";
            case INTEGER -> min == Integer.MIN_VALUE && max == Integer.MAX_VALUE ? id : id + ":" + min + ".." + max;
            default -> id;
        };
        return optional ? "[" + body + "]" : "<" + body + ">";
    }
}
