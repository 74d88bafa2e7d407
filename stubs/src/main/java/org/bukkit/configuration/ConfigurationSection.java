// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection: ordered keys, nested sections, typed getters.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    /** Keys in file/insertion order; deep adds the paths inside sub-sections. */
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    boolean contains(String path);

    String getCurrentPath();

    Object get(String path);

    Object get(String path, Object def);

    /** Creates missing sections on the way; null removes the value; a Map becomes a section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection createSection(String path, Map<?, ?> values);

    /** null when the value is missing or is not a section. */
    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    /** def when the value is missing or is not a number. */
    int getInt(String path, int def);

    /** true only for an Integer value. */
    boolean isInt(String path);

    long getLong(String path);

    long getLong(String path, long def);

    /** true only for a Long value. */
    boolean isLong(String path);

    boolean getBoolean(String path, boolean def);

    boolean isBoolean(String path);

    List<?> getList(String path);

    /** Never null: the list's strings and simple values as text, empty when missing. */
    List<String> getStringList(String path);
}
