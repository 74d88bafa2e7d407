// Stand-in for Paper's org.bukkit.configuration.file.YamlConfigurationOptions.
package org.bukkit.configuration.file;

import java.util.List;

public class YamlConfigurationOptions extends FileConfigurationOptions {
    @Override
    public YamlConfigurationOptions pathSeparator(char separator) {
        super.pathSeparator(separator);
        return this;
    }

    @Override
    public YamlConfigurationOptions setHeader(List<String> lines) {
        super.setHeader(lines);
        return this;
    }
}
