// Stand-in for Bukkit's FileConfiguration: values under dotted paths, held as nested sections, with
// defaults that answer for missing paths, saved as YAML by snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private boolean copyDefaults;

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    /** A new list, which the caller may change; empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> stored) {
            stored.forEach(value -> list.add(String.valueOf(value)));
        }
        return list;
    }

    /** Sets the value, turning each part of the path before the last into a section. */
    public void set(String path, Object value) {
        put(values, path, value);
    }

    public void addDefault(String path, Object value) {
        put(defaults, path, value);
    }

    /** Takes the values of another configuration, such as the bundled config.yml, as defaults. */
    public void setDefaults(FileConfiguration configuration) {
        defaults.putAll(configuration.values);
    }

    public FileConfiguration options() {
        return this;
    }

    /** With true, save writes the defaults of the paths that hold no value. */
    public void copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
    }

    public void save(File file) throws IOException {
        if (copyDefaults) {
            defaults.forEach(values::putIfAbsent);
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(values));
    }

    private Object get(String path) {
        Object value = find(values, path);
        return value != null ? value : find(defaults, path);
    }

    private static Object find(Map<String, Object> section, String path) {
        Object value = section;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) {
                return null;
            }
            value = map.get(key);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> section, String path, Object value) {
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) {
                section.put(keys[i], new LinkedHashMap<String, Object>());
            }
            section = (Map<String, Object>) section.get(keys[i]);
        }
        section.put(keys[keys.length - 1], value);
    }
}
