// Stand-in for the Bukkit server API: a configuration parsed from YAML by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration(InputStream in) {
        super(in == null ? null : (Map<?, ?>) new Yaml().load(in));
    }

    /** An empty configuration when the file does not exist, as in Bukkit. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) {
            return new YamlConfiguration(null);
        }
        try (InputStream in = new FileInputStream(file)) {
            return new YamlConfiguration(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
