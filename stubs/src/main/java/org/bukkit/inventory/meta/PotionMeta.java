/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Builds potion effects from the "custom-effects" list of maps; an unknown effect name throws
 * IllegalArgumentException, which validate raises when the item is made.
 */
public class PotionMeta extends ItemMeta {

    PotionMeta(Map<String, Object> data) {
        super(data);
    }

    @SuppressWarnings("unchecked")
    public List<PotionEffect> getCustomEffects() {
        List<PotionEffect> out = new ArrayList<>();
        if (get("custom-effects") instanceof List<?> effects) {
            for (Object effect : effects) {
                ConfigurationSection section = new ConfigurationSection((Map<String, Object>) effect);
                PotionEffectType type = PotionEffectType.getByName(section.getString("type", ""));
                if (type == null) throw new IllegalArgumentException("Unknown potion effect " + section.get("type"));
                out.add(new PotionEffect(type, section.getInt("duration", 0), section.getInt("amplifier", 0)));
            }
        }
        return out;
    }

    @Override
    public void validate() {
        super.validate();
        getCustomEffects();
    }
}
