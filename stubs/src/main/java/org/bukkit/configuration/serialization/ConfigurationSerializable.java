/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.configuration.serialization;

import java.util.Map;

/** An object that a configuration holds as itself and writes out as its serialized map. */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
