package com.alletro.antiillegals;

import java.io.File;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Texts sent to players and staff, read from messages.yml in the data folder. A key the file lacks
 * comes back as the key itself, so a missing entry shows up instead of an empty line.
 */
public final class MessageService {
    private final AntiIllegalsPlugin plugin;
    private FileConfiguration messages = new YamlConfiguration();

    public MessageService(AntiIllegalsPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    public String get(String key) {
        return messages.getString(key, key);
    }

    /**
     * Fills each "%name%" with its value, the same form enforcement.command-action uses. For
     * example, {rule=stack} turns "Removed %rule%" into "Removed stack".
     */
    public String format(String key, Map<String, String> placeholders) {
        String text = get(key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return text;
    }
}
