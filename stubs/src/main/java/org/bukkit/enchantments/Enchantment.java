/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.enchantments;

/** Today's vanilla enchantment names. */
public enum Enchantment {
    PROTECTION, FIRE_PROTECTION, FEATHER_FALLING, BLAST_PROTECTION, PROJECTILE_PROTECTION, RESPIRATION,
    AQUA_AFFINITY, THORNS, DEPTH_STRIDER, FROST_WALKER, BINDING_CURSE, SOUL_SPEED, SWIFT_SNEAK, SHARPNESS,
    SMITE, BANE_OF_ARTHROPODS, KNOCKBACK, FIRE_ASPECT, LOOTING, SWEEPING_EDGE, EFFICIENCY, SILK_TOUCH,
    UNBREAKING, FORTUNE, POWER, PUNCH, FLAME, INFINITY, LUCK_OF_THE_SEA, LURE, LOYALTY, IMPALING, RIPTIDE,
    CHANNELING, MULTISHOT, QUICK_CHARGE, PIERCING, DENSITY, BREACH, WIND_BURST, MENDING, VANISHING_CURSE;

    public static Enchantment getByName(String name) {
        for (Enchantment enchantment : values()) {
            if (enchantment.name().equals(name)) return enchantment;
        }
        return null;
    }
}
