// Stand-in for Paper's org.bukkit.configuration.MemorySection: a configuration section held in memory.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String name;

    /** A root section. */
    protected MemorySection() {
        // Any subclass may be a root here, unlike Bukkit, whose root constructor throws
        // IllegalStateException unless the object is a Configuration.
        this.parent = null;
        this.name = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    /** The character that splits paths; the root configuration decides it. */
    protected char pathSeparator() {
        return parent == null ? '.' : parent.pathSeparator();
    }

    private String[] split(String path) {
        return path.split(Pattern.quote(String.valueOf(pathSeparator())), -1);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection s) {
                s.getValues(true).forEach((k, v) -> out.put(e.getKey() + pathSeparator() + k, v));
            }
        }
        return out;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public String getCurrentPath() {
        if (parent == null) return "";
        String above = parent.getCurrentPath();
        return above.isEmpty() ? name : above + pathSeparator() + name;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        String[] parts = split(path);
        MemorySection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof MemorySection next)) return def;
            s = next;
        }
        Object v = s.map.get(parts[parts.length - 1]);
        return v == null ? def : v;
    }

    /** The section holding the last part of the path; created on the way when create is true, else null if missing. */
    private MemorySection holder(String[] parts, boolean create) {
        MemorySection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (s.map.get(parts[i]) instanceof MemorySection next) {
                s = next;
            } else if (create) {
                MemorySection next = new MemorySection(s, parts[i]);
                s.map.put(parts[i], next);
                s = next;
            } else {
                return null;
            }
        }
        return s;
    }

    @Override
    public void set(String path, Object value) {
        String[] parts = split(path);
        MemorySection s = holder(parts, value != null);
        if (s == null) return;
        String last = parts[parts.length - 1];
        if (value == null) {
            s.map.remove(last);
        } else if (value instanceof Map<?, ?> m) {
            // A Map value becomes a new section here, and a MemorySection value is copied into a
            // new section below, unlike Bukkit, whose set stores either object as given.
            s.createSection(last, m);
        } else if (value instanceof MemorySection other) {
            s.createSection(last, other.getValues(false));
        } else {
            s.map.put(last, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        String[] parts = split(path);
        MemorySection s = holder(parts, true);
        String last = parts[parts.length - 1];
        MemorySection made = new MemorySection(s, last);
        s.map.put(last, made);
        return made;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection made = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) {
                made.createSection(key, m);
            } else {
                made.set(key, e.getValue());
            }
        }
        return made;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null ? v.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean isLong(String path) {
        return get(path) instanceof Long;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    /** The section as plain maps and lists, for writing out. */
    protected static Object plain(Object value) {
        if (value instanceof MemorySection s) {
            Map<String, Object> out = new LinkedHashMap<>();
            s.map.forEach((k, v) -> out.put(k, plain(v)));
            return out;
        }
        if (value instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object o : l) out.add(plain(o));
            return out;
        }
        return value;
    }

    @Override
    public String toString() {
        MemorySection root = this;
        while (root.parent != null) root = root.parent;
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', root='" + root.getClass().getSimpleName()
                + "']";
    }
}
