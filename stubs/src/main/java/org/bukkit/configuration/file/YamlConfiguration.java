/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** Reads and writes YAML through SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    /** A serializable object, such as an ItemStack, is written as its serialized map. */
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Representer representer = new Representer(options) {
            {
                multiRepresenters.put(ConfigurationSerializable.class,
                        data -> representData(((ConfigurationSerializable) data).serialize()));
            }
        };
        return new Yaml(representer, options).dump(getValues(false));
    }

    /** An empty configuration where the file is missing or can't be read, as a server gives. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) return new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return loadConfiguration(reader);
        } catch (IOException | YAMLException ex) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + ex.getMessage());
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        if (copy(new Yaml().load(reader)) instanceof Map<?, ?> root) {
            root.forEach((key, value) -> config.set(key.toString(), value));
        }
        return config;
    }
}
