// Stand-in for the Core's config editor (core.settings().config()): switches and number ranges on a plug-in's config.yml.
package Vystorm.vystorm_core._coreMethods.settings;

import Vystorm.vystorm_core.CoreApi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigEditor {

    private record Owner(Plugin plugin, String fileName, Runnable onChanged) { }

    /** A setting: a feature when {@code step == 0}, else a range. */
    private record Setting(Plugin plugin, String path, String label, String description, int min, int max, int step) {
        boolean feature() {
            return step == 0;
        }
    }

    private final Map<String, Owner> owners = new LinkedHashMap<>();
    private final Map<String, Setting> settings = new LinkedHashMap<>();

    ConfigEditor() {
    }

    /** The plug-in's file the editor changes, and what to run after a change. */
    public void register(Plugin plugin, String fileName, Runnable onChanged) {
        owners.put(plugin.getName(), new Owner(plugin, fileName, onChanged));
    }

    /** A true/false switch on a config path; label and description may be lang ref tokens. */
    public void feature(Plugin plugin, String path, String label, String description) {
        settings.put(plugin.getName() + " " + path, new Setting(plugin, path, label, description, 0, 0, 0));
    }

    /** Integer bounds for a config path. */
    public void range(Plugin plugin, String path, int min, int max, int step) {
        if (min > max || step <= 0) throw new IllegalArgumentException("bad range for " + path);
        settings.put(plugin.getName() + " " + path, new Setting(plugin, path, null, null, min, max, step));
    }

    // ---- host-facing -------------------------------------------------------------------------

    /**
     * Changes one registered setting as the editor would: checks the value, writes the plug-in's
     * config.yml and runs its callback. Returns one line saying what happened.
     */
    public String change(String pluginName, String path, String value) {
        Setting s = settings.get(pluginName + " " + path);
        if (s == null) return "refused: " + pluginName + " has no setting " + path;
        Owner owner = owners.get(pluginName);
        if (owner == null) return "refused: " + pluginName + " registered no config file";
        if (!"config.yml".equals(owner.fileName()) || !(owner.plugin() instanceof JavaPlugin plugin))
            return "refused: the editor only writes a plug-in's config.yml";
        Object next;
        String v = value == null ? "" : value.trim();
        if (s.feature()) {
            if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false"))
                return "refused: " + path + " takes true or false";
            next = Boolean.parseBoolean(v);
        } else {
            int n;
            try {
                n = Integer.parseInt(v);
            } catch (NumberFormatException e) {
                return "refused: " + path + " takes a whole number";
            }
            if (n < s.min() || n > s.max()) return "refused: " + path + " must be " + s.min() + ".." + s.max();
            if ((n - s.min()) % s.step() != 0) return "refused: " + path + " moves in steps of " + s.step();
            next = n;
        }
        plugin.getConfig().set(path, next);
        plugin.saveConfig();
        owner.onChanged().run();
        return pluginName + " " + owner.fileName() + ": " + path + " = " + next;
    }

    /** Every registered setting with its current value, labels resolved for the console. */
    public List<String> list() {
        List<String> out = new ArrayList<>();
        for (Setting s : settings.values()) {
            Object now = s.plugin() instanceof JavaPlugin jp ? jp.getConfig().getString(s.path()) : null;
            out.add(s.feature()
                    ? s.plugin().getName() + " " + s.path() + " = " + now + " (feature: " + text(s.label())
                      + " - " + text(s.description()) + ")"
                    : s.plugin().getName() + " " + s.path() + " = " + now + " (range " + s.min() + ".." + s.max()
                      + " step " + s.step() + ")");
        }
        return out;
    }

    private String text(String ref) {
        try {
            return CoreApi.api().orElseThrow().lang().resolve(null, ref);
        } catch (RuntimeException e) {
            return ref;
        }
    }
}
