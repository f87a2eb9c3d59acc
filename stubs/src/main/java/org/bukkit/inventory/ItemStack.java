/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * A stack of one material. Its meta is kept in serialized form, so getItemMeta hands out a copy
 * and only setItemMeta changes the stack. The map shape, for example:
 * {type: SHULKER_BOX, amount: 1, meta: {display-name: ..., lore: [...], enchants: {SHARPNESS: 10},
 * custom-model-data: 7, unbreakable: true, attribute-modifiers: {ATTACK_DAMAGE: [20.0]},
 * custom-effects: [{type: SPEED, amplifier: 4, duration: 600}], title: ..., author: ..., pages: [...],
 * items: [{type: STONE, amount: 65}]}}
 */
public class ItemStack implements ConfigurationSerializable {
    private final Material type;
    private final int amount;
    private Map<String, Object> meta = new LinkedHashMap<>();

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        ItemMeta itemMeta = getItemMeta();
        return itemMeta == null ? Map.of() : itemMeta.getEnchants();
    }

    public ItemMeta getItemMeta() {
        return type.isAir() ? null : ItemMeta.of(type, copy(meta));
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? new LinkedHashMap<>() : copy(itemMeta.getValues(false));
        return true;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        out.put("amount", amount);
        if (!meta.isEmpty()) out.put("meta", copy(meta));
        return out;
    }

    /** Throws IllegalArgumentException for an unknown material, enchantment, attribute or effect. */
    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> args) {
        ConfigurationSection section = new ConfigurationSection(args);
        ItemStack stack = new ItemStack(Material.valueOf(section.getString("type", "")), section.getInt("amount", 1));
        if (args.get("meta") instanceof Map<?, ?> meta) {
            stack.meta = copy((Map<String, Object>) meta);
            ItemMeta.of(stack.type, stack.meta).validate();
        }
        return stack;
    }

    /** The serialized map in YAML flow style. */
    @Override
    public String toString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
        options.setWidth(Integer.MAX_VALUE);
        return new Yaml(options).dump(serialize()).trim();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> map) {
        return (Map<String, Object>) ConfigurationSection.copy(map);
    }
}
