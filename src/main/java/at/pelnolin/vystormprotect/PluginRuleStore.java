/*
 * Loads and saves the plugin flag rules as YAML, using '|' as the path separator. load reads the
 * file and returns EMPTY when the file is missing, unreadable or malformed, and in the last two
 * cases stores the reason in blocked. save refuses to write while blocked is set. It writes
 * nothing for empty rules when no file exists, and otherwise writes the serialised text through
 * core's atomic file writer. parse and write mirror each other: the path rules|scope|subject|key
 * holds the state's key. load must run before save so blocked reflects the current file.
 */
package at.pelnolin.vystormprotect;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads and writes {@code plugin-flags.yml}.
 *
 * <p>
 * A file that cannot be read or parsed blocks saving, so it is never
 * overwritten.
 */
final class PluginRuleStore {

    /** The layout version written to the file. */
    static final int VERSION = 1;

    /**
     * The YAML path separator. The default {@code .} would split every
     * plugin key into nesting.
     */
    private static final char SEP = '|';

    private final Path file;
    private final AtomicFilesInterface files;

    /** Why the file could not be read, or {@code null}. */
    private String blocked;

    PluginRuleStore(Path file, AtomicFilesInterface files) {
        this.file = file;
        this.files = files;
    }

    /** The file path. */
    Path file() {
        return file;
    }

    /** Why {@code plugin-flags.yml} is unreadable, or {@code null} when all is well. */
    String blocked() {
        return blocked;
    }

    /** Loads the rules — empty when the file is missing or unreadable. */
    PluginRules load() {
        // Clearing first means a reload that succeeds also lifts an earlier block on saving.
        blocked = null;
        // A missing file is not an error: the rules are empty and saving stays allowed.
        if (!Files.isRegularFile(file)) {
            return PluginRules.EMPTY;
        }
        String text;
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException unreadable) {
            blocked = "plugin-flags.yml cannot be read: " + unreadable.getMessage();
            return PluginRules.EMPTY;
        }
        try {
            return parse(text);
        } catch (InvalidConfigurationException invalid) {
            blocked = "plugin-flags.yml has a YAML error at " + YamlCheck.describe(invalid.getMessage());
            return PluginRules.EMPTY;
        }
    }

    /**
     * Parses and normalises: unknown states and invalid entries are dropped.
     */
    static PluginRules parse(String text) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        // The separator must be set before loading. With the default '.', a key such as
        // "myplugin.pvp" would nest under "myplugin" instead of staying one key.
        yaml.options().pathSeparator(SEP);
        yaml.loadFromString(text);

        Map<String, Map<String, Map<String, FlagState>>> all = new TreeMap<>();
        // A file with no rules section yields empty rules.
        ConfigurationSection rules = yaml.getConfigurationSection("rules");
        if (rules != null) {
            for (String scope : rules.getKeys(false)) {
                ConfigurationSection sc = rules.getConfigurationSection(scope);
                // Entries that are plain values instead of sections are skipped, here and at the
                // subject level.
                if (sc == null)
                    continue;
                for (String subject : sc.getKeys(false)) {
                    ConfigurationSection set = sc.getConfigurationSection(subject);
                    if (set == null)
                        continue;
                    for (String key : set.getKeys(false)) {
                        // FlagState.parse returning null drops states it does not recognise; the
                        // remaining checks happen in PluginRules.of.
                        FlagState state = FlagState.parse(set.getString(key));
                        if (state != null) {
                            all.computeIfAbsent(scope, k -> new TreeMap<>())
                                    .computeIfAbsent(subject, k -> new TreeMap<>())
                                    .put(key, state);
                        }
                    }
                }
            }
        }
        // of then drops invalid subjects and keys and any INHERIT states.
        return PluginRules.of(all);
    }

    /** Writes the rules as YAML; scopes, subjects and keys are sorted. */
    static String write(PluginRules rules) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().pathSeparator(SEP);
        yaml.set("version", VERSION);
        // raw returns sorted maps, so the output is sorted. Scope "spawn", subject "everyone" and
        // key "foo.bar" are written to the path rules|spawn|everyone|foo.bar.
        rules.raw().forEach((scope, subjects) -> subjects.forEach((subject, set) -> set.forEach((key, state) -> yaml.set(
                "rules" + SEP + scope + SEP + subject + SEP + key, state.key()))));
        return yaml.saveToString();
    }

    /**
     * Persists the rules atomically. An empty rule set is not written when
     * there is no file yet.
     */
    void save(PluginRules rules) throws IOException {
        // The block stays until a later load succeeds.
        if (blocked != null) {
            // Never overwrite a file that could not be read.
            throw new IOException(blocked);
        }
        // Empty rules are still written when the file exists, so removing the last rule empties
        // the file's rules.
        if (rules.isEmpty() && !Files.isRegularFile(file)) {
            return;
        }
        // Parent directories are created before the atomic write.
        Files.createDirectories(file.getParent());
        files.write(file, write(rules).getBytes(StandardCharsets.UTF_8));
    }
}
