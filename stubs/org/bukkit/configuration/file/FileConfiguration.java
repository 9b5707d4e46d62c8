// Stand-in for the Paper server API.
package org.bukkit.configuration.file;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** YAML read with SnakeYAML; a later load lays its keys over the earlier ones. Paths are dotted. */
public class FileConfiguration {
    private final List<Map<?, ?>> layers = new ArrayList<>();

    public FileConfiguration load(InputStream in) {
        Object root = new Yaml().load(in);
        if (root instanceof Map<?, ?> m) layers.add(0, m);
        return this;
    }

    private Object get(String path) {
        for (Map<?, ?> layer : layers) {
            Object o = layer;
            for (String key : path.split("\\.")) o = o instanceof Map<?, ?> m ? m.get(key) : null;
            if (o != null) return o;
        }
        return null;
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public String getString(String path, String def) {
        Object o = get(path);
        return o == null ? def : o.toString();
    }
}
