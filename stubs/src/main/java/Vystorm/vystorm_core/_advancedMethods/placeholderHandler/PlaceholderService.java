// Stand-in for the Core's placeholder service: namespaces of values that fill %namespace_key% in a text.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PlaceholderService implements PlaceholderInterface {

    private static final Pattern TOKEN = Pattern.compile("%([^%\\s]+)%");

    private final class Namespace implements PlaceholderNamespace {
        final Plugin owner;
        final Map<String, PlaceholderValue> values = new LinkedHashMap<>();

        Namespace(Plugin owner) {
            this.owner = owner;
        }

        @Override
        public PlaceholderNamespace add(PlaceholderValue value) {
            values.put(value.key(), value);
            return this;
        }
    }

    private final Plugin core;
    private final Map<String, Namespace> namespaces = new LinkedHashMap<>();

    public PlaceholderService(Plugin core) {
        this.core = core;
    }

    /** Claims a namespace; its owner registering again starts it afresh. */
    @Override
    public PlaceholderNamespace register(Plugin owner, String namespace) {
        Namespace old = namespaces.get(namespace);
        if (old != null && !old.owner.getName().equals(owner.getName()))
            throw new IllegalStateException("placeholder namespace " + namespace + " belongs to " + old.owner.getName());
        Namespace ns = new Namespace(owner);
        namespaces.put(namespace, ns);
        return ns;
    }

    // ---- host-facing -------------------------------------------------------------------------

    /** Replaces every known %namespace_key% in the text for the player (null: only global values). */
    public String fill(Player player, String text) {
        Matcher m = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = value(player, m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    private String value(Player player, String token) {
        // The namespace ends at one of the underscores: protect_area_id is namespace protect, key area_id.
        for (int i = token.indexOf('_'); i > 0; i = token.indexOf('_', i + 1)) {
            Namespace ns = namespaces.get(token.substring(0, i));
            PlaceholderValue v = ns == null ? null : ns.values.get(token.substring(i + 1));
            if (v == null) continue;
            try {
                return v.compute(player);
            } catch (RuntimeException failure) {
                core.getLogger().log(Level.WARNING, "Placeholder %" + token + "% failed", failure);
                return null;
            }
        }
        return null;
    }
}
