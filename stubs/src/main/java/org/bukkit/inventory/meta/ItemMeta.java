/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;

/** An item's meta, read from and written to its serialized map (see ItemStack). */
public class ItemMeta extends ConfigurationSection {

    protected ItemMeta(Map<String, Object> data) {
        super(data);
    }

    /** The meta kind a material has: potions, books and shulker boxes have their own. */
    public static ItemMeta of(Material type, Map<String, Object> data) {
        String name = type.name();
        if (name.endsWith("POTION")) return new PotionMeta(data);
        if (type == Material.WRITTEN_BOOK || type == Material.WRITABLE_BOOK) return new BookMeta(data);
        if (name.endsWith("SHULKER_BOX")) return new BlockStateMeta(data);
        return new ItemMeta(data);
    }

    public boolean hasDisplayName() {
        return getDisplayName() != null;
    }

    public String getDisplayName() {
        return getString("display-name", null);
    }

    public boolean hasLore() {
        return get("lore") instanceof List;
    }

    public List<String> getLore() {
        return getStringList("lore");
    }

    public boolean hasCustomModelData() {
        return get("custom-model-data") instanceof Number;
    }

    public int getCustomModelData() {
        return getInt("custom-model-data", 0);
    }

    public boolean isUnbreakable() {
        return getBoolean("unbreakable", false);
    }

    public boolean hasAttributeModifiers() {
        return !getAttributeModifiers().isEmpty();
    }

    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() {
        Multimap<Attribute, AttributeModifier> out = ArrayListMultimap.create();
        ConfigurationSection section = getConfigurationSection("attribute-modifiers");
        if (section != null) {
            for (String attribute : section.getKeys(false)) {
                for (String amount : section.getStringList(attribute)) {
                    out.put(Attribute.valueOf(attribute), new AttributeModifier(Double.parseDouble(amount)));
                }
            }
        }
        return out;
    }

    public Map<Enchantment, Integer> getEnchants() {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        ConfigurationSection section = getConfigurationSection("enchants");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                Enchantment enchantment = Enchantment.getByName(name);
                if (enchantment == null) throw new IllegalArgumentException("Unknown enchantment " + name);
                out.put(enchantment, section.getInt(name, 1));
            }
        }
        return out;
    }

    /** Reads every typed field once, so that a bad name fails when the item is made. */
    public void validate() {
        getEnchants();
        getAttributeModifiers();
    }
}
