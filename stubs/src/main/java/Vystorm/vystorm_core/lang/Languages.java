// Stand-in for the Core's language service (core.lang()): loads each plug-in's lang/en.yml and resolves ref tokens.
package Vystorm.vystorm_core.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

public final class Languages {
    /** Ref token: \u0001ref:<plugin>:<key>\u0002 (control characters never occur in real texts). */
    private static final Pattern TOKEN = Pattern.compile("\u0001ref:([^:\u0002]+):([^\u0002]+)\u0002");

    private final Map<String, Lang> langs = new ConcurrentHashMap<>();

    public Languages(Plugin core) {
    }

    static String token(String plugin, String key) {
        return "\u0001ref:" + plugin + ":" + key + "\u0002";
    }

    /** Loads lang/en.yml from the plug-in jar (JavaPlugin#getResource; nested keys joined with dots) and keeps its Lang. */
    public Lang register(Plugin plugin) {
        Map<String, String> texts = new LinkedHashMap<>();
        try (InputStream in = plugin.getResource("lang/en.yml")) {
            if (in == null) {
                plugin.getLogger().warning("lang/en.yml not found in the jar; message keys are shown as they are.");
            } else {
                Object root = yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
                if (root instanceof Map<?, ?> map) flatten("", map, texts);
            }
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("lang/en.yml could not be read: " + e.getMessage());
        }
        Lang lang = new Lang(this, plugin.getName(), texts);
        langs.put(plugin.getName(), lang);
        return lang;
    }

    /** Every scalar is read as text, so a message such as "On" or "yes" stays that word. */
    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dump), dump, new LoaderOptions(),
                new Resolver() {
                    @Override
                    protected void addImplicitResolvers() {
                    }
                });
    }

    private static void flatten(String prefix, Map<?, ?> map, Map<String, String> out) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = prefix + e.getKey();
            Object v = e.getValue();
            if (v instanceof Map<?, ?> child) flatten(key + ".", child, out);
            else if (v instanceof List<?> lines) out.put(key, String.join("\n", lines.stream().map(String::valueOf).toList()));
            else if (v != null) out.put(key, String.valueOf(v));
        }
    }

    /** The Lang a plug-in registered, registering it now if it has not. */
    public Lang of(Plugin plugin) {
        Lang lang = langs.get(plugin.getName());
        return lang != null ? lang : register(plugin);
    }

    /** Turns every ref token in the text (of any registered plug-in) into its text; other text stays unchanged. */
    public String resolve(CommandSender reader, String text) {
        if (text == null || text.indexOf('\u0001') < 0) return text;
        Matcher m = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Lang lang = langs.get(m.group(1));
            String raw = lang == null ? null : lang.raw(m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(raw == null ? m.group(2) : resolve(reader, raw)));
        }
        m.appendTail(out);
        return out.toString();
    }
}
