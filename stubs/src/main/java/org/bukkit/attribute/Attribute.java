/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.attribute;

public enum Attribute {
    ARMOR, ARMOR_TOUGHNESS, ATTACK_DAMAGE, ATTACK_KNOCKBACK, ATTACK_SPEED, BLOCK_INTERACTION_RANGE,
    ENTITY_INTERACTION_RANGE, KNOCKBACK_RESISTANCE, LUCK, MAX_ABSORPTION, MAX_HEALTH, MOVEMENT_SPEED,
    SCALE, STEP_HEIGHT
}
