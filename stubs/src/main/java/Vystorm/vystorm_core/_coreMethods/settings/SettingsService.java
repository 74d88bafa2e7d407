// Stand-in for the Core's settings service (core.settings()).
package Vystorm.vystorm_core._coreMethods.settings;

import org.bukkit.plugin.Plugin;

public final class SettingsService {

    private final ConfigEditor config = new ConfigEditor();

    public SettingsService(Plugin core) {
    }

    public ConfigEditor config() {
        return config;
    }
}
