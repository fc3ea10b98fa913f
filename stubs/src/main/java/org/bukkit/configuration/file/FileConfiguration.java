// Stand-in for the Bukkit server API: top-level settings read from a file, falling back to defaults.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileConfiguration {

    private final Map<?, ?> values;
    private FileConfiguration defaults;

    protected FileConfiguration(Map<?, ?> values) {
        this.values = values == null ? Map.of() : values;
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    /**
     * Only top-level keys are found; Bukkit reads a dotted path as nested sections.
     */
    private Object get(String path) {
        if (values.containsKey(path) || defaults == null) {
            return values.get(path);
        }
        return defaults.get(path);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<String>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) {
                list.add(String.valueOf(value));
            }
        }
        return list;
    }

    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public double getDouble(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean bool && bool;
    }
}
