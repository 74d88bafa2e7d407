// Stand-in for the Core's Vystorm.vystorm_core.lang.Lang: one plug-in's translations (lang/en.yml) and ref tokens.
package Vystorm.vystorm_core.lang;

import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Lang {
    private final Languages languages;
    private final String plugin;
    private final Map<String, String> texts;

    Lang(Languages languages, String plugin, Map<String, String> texts) {
        this.languages = languages;
        this.plugin = plugin;
        this.texts = texts;
    }

    /** Sends the translated message to a player's chat or the console, one line per text line. */
    public void send(CommandSender to, String key, Object... pairs) {
        for (String line : plain(to, key, pairs).split("\n", -1)) to.sendMessage(line);
    }

    public void actionBar(Player p, String key, Object... pairs) {
        p.sendActionBar(component(p, key, pairs));
    }

    /** The text of a key with its {name} placeholders filled; a missing key gives the key itself. */
    public String plain(CommandSender reader, String key, Object... pairs) {
        String text = texts.getOrDefault(key, key);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace("{" + pairs[i] + "}", String.valueOf(pairs[i + 1]));
        }
        return languages.resolve(reader, text);
    }

    public Component component(CommandSender reader, String key, Object... pairs) {
        return Component.text(plain(reader, key, pairs));
    }

    /** A token standing for this plug-in's key; every Core UI and Languages.resolve turn it into text. */
    public String ref(String key) {
        return Languages.token(plugin, key);
    }

    /** The raw text of a key, or null when absent (used when resolving tokens). */
    String raw(String key) {
        return texts.get(key);
    }
}
