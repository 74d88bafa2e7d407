// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration: YAML via SnakeYAML, deterministic block style.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    @Override
    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public String saveToString() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setAllowUnicode(true);
        dump.setSplitLines(false);
        String body = new Yaml(new Representer(dump), dump).dump(plain(this));
        if (body.equals("{}\n")) body = "";
        StringBuilder out = new StringBuilder();
        for (String line : options.getHeader()) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        if (!options.getHeader().isEmpty()) out.append('\n');
        return out.append(body).toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions load = new LoaderOptions();
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        load.setCodePointLimit(Integer.MAX_VALUE);
        Object input;
        try {
            input = new Yaml(new SafeConstructor(load)).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (input != null && !(input instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        // Only the leading header survives from the text's comments; comments at keys are dropped
        // and never written back, unlike Bukkit, which by default parses them and saves them
        // again.
        map.clear();
        options.setHeader(header(contents));
        if (input == null) return;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) input).entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) {
                createSection(key, m);
            } else {
                set(key, e.getValue());
            }
        }
    }

    /** The leading "#" lines, when a blank line (or the end) follows them. */
    private static List<String> header(String contents) {
        List<String> head = new ArrayList<>();
        String[] lines = contents.split("\r?\n", -1);
        int i = 0;
        for (; i < lines.length && lines[i].startsWith("#"); i++) {
            String l = lines[i].substring(1);
            head.add(l.startsWith(" ") ? l.substring(1) : l);
        }
        return i >= lines.length || lines[i].isBlank() ? head : List.of();
    }
}
