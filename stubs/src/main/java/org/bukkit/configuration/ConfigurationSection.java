// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection: nested values by dotted path.
package org.bukkit.configuration;

import java.util.*;
import org.jspecify.annotations.Nullable;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    /**
     * The deep flag is ignored and only top-level keys come back, whereas Bukkit with true also
     * lists nested paths such as a.b.
     */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }

    public @Nullable Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection s ? s.get(path.substring(dot + 1)) : null;
    }

    public void set(String path, @Nullable Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection s = getConfigurationSection(head);
            if (s == null && value == null) return;
            if (s == null) map.put(head, s = new ConfigurationSection());
            s.set(path.substring(dot + 1), value);
        } else if (value == null) map.remove(path);
        else if (value instanceof Map<?, ?> m) {
            var s = new ConfigurationSection();
            m.forEach((k, v) -> s.set(String.valueOf(k), v));
            map.put(path, s);
        } else map.put(path, value);
    }

    public @Nullable ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public @Nullable String getString(String path) { return getString(path, null); }

    public @Nullable String getString(String path, @Nullable String def) {
        Object v = get(path);
        return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def;
    }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path) { return getLong(path, 0); }

    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null && !(o instanceof Map)) list.add(o.toString());
        return list;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> list = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) {
            if (o instanceof Number n) list.add(n.intValue());
            else if (o != null) try { list.add(Integer.parseInt(o.toString().trim())); } catch (NumberFormatException ignored) {}
        }
        return list;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> list = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o instanceof Map<?, ?> m) list.add(m);
        return list;
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }
}
