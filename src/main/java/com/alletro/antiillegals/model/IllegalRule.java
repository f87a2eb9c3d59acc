/*
 * Holds one configured detection rule: the materials and worlds it covers, numeric limits on
 * stacks, enchantments, potions and books, regex patterns for names, lore, NBT and book text,
 * shulker scan settings, and the actions to take on a match. The constructor receives every
 * setting at once and copies all sets, the enchantment map and the two NBT pattern lists into
 * collections of its own, so later edits to the caller's collections do not reach the rule. The
 * actions list, by contrast, is kept as given. Apart from the enabled flag every field is final
 * and read through plain getters, and appliesToWorld is the only method with logic of its own.
 */
package com.alletro.antiillegals.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

public final class IllegalRule {
    private final String id;
    /**
     * The only mutable field; setEnabled can switch the rule on or off after construction without
     * building a new rule.
     */
    private boolean enabled;

    /**
     * Kept in a HashSet copy, so a material passed twice collapses to one entry.
     */
    private final Set<Material> materials;
    /**
     * World names compared exactly and case-sensitively by appliesToWorld, where an empty set or a
     * "*" entry widens the rule to every world.
     */
    private final Set<String> worlds;

    private final int maxStack;
    private final int maxAmountInInventory;

    /**
     * One integer limit per enchantment key, held in a private HashMap copy of the constructor
     * argument.
     */
    private final Map<Enchantment, Integer> bannedEnchantsMaxAllowed;
    private final int maxTotalEnchants;

    /**
     * This and the other Pattern fields are stored as passed with no null check, so any of them
     * may be null if the caller supplies null.
     */
    private final Pattern nameRegex;
    private final Pattern loreRegex;

    /**
     * Allowed custom model data values, held in a HashSet copy.
     */
    private final Set<Integer> customModelDataAllowed;

    /**
     * Unlike the collections above, this list is kept as the reference passed in, so changes the
     * caller later makes to that list show through getActions.
     */
    private final List<RuleAction> actions;

    private final boolean nbtCheckEnabled;
    /**
     * The key and value pattern lists are copied into new ArrayLists, which keep the caller's
     * order.
     */
    private final List<Pattern> bannedNbtKeyRegexes;
    private final List<Pattern> bannedNbtValueRegexes;
    private final Pattern bannedNbtDumpRegex;

    /**
     * The one limit held as a double; all other numeric limits are ints.
     */
    private final double maxAttributeModifier;
    private final boolean forbidUnbreakable;
    private final boolean forbidAttributeModifiers;

    /** potions */
    private final boolean potionCheckEnabled;
    private final int maxPotionEffects;
    private final int maxPotionAmplifier;
    /**
     * In game ticks at twenty per second, so for example 6000 allows five minutes.
     */
    private final int maxPotionDurationTicks;
    /**
     * Banned effect types, held in a HashSet copy of the constructor argument.
     */
    private final Set<PotionEffectType> bannedPotionEffects;
    private final boolean forbidCustomPotionEffects;
    private final boolean forbidOversizedPotionPayload;

    /** books */
    private final boolean bookCheckEnabled;
    private final int maxBookPages;
    private final int maxBookPageLength;
    private final int maxBookTotalChars;
    private final Pattern bookTitleRegex;
    private final Pattern bookAuthorRegex;
    private final Pattern bookPageRegex;
    private final boolean forbidBookClickEvents;
    private final boolean forbidBookHoverEvents;

    /** shulkers */
    private final boolean shulkerDeepScan;
    /**
     * An int limit stored independently of shulkerDeepScan; nothing here links the two values.
     */
    private final int shulkerMaxNestingDepth;
    private final boolean removeShulkerIfAnyIllegalInside;

    public IllegalRule(String id,
                       boolean enabled,
                       Set<Material> materials,
                       Set<String> worlds,
                       int maxStack,
                       int maxAmountInInventory,
                       Map<Enchantment, Integer> bannedEnchantsMaxAllowed,
                       int maxTotalEnchants,
                       Pattern nameRegex,
                       Pattern loreRegex,
                       Set<Integer> customModelDataAllowed,
                       List<RuleAction> actions,
                       boolean nbtCheckEnabled,
                       List<Pattern> bannedNbtKeyRegexes,
                       List<Pattern> bannedNbtValueRegexes,
                       Pattern bannedNbtDumpRegex,
                       double maxAttributeModifier,
                       boolean forbidUnbreakable,
                       boolean forbidAttributeModifiers,
                       boolean potionCheckEnabled,
                       int maxPotionEffects,
                       int maxPotionAmplifier,
                       int maxPotionDurationTicks,
                       Set<PotionEffectType> bannedPotionEffects,
                       boolean forbidCustomPotionEffects,
                       boolean forbidOversizedPotionPayload,
                       boolean bookCheckEnabled,
                       int maxBookPages,
                       int maxBookPageLength,
                       int maxBookTotalChars,
                       Pattern bookTitleRegex,
                       Pattern bookAuthorRegex,
                       Pattern bookPageRegex,
                       boolean forbidBookClickEvents,
                       boolean forbidBookHoverEvents,
                       boolean shulkerDeepScan,
                       int shulkerMaxNestingDepth,
                       boolean removeShulkerIfAnyIllegalInside) {
        this.id = id;
        this.enabled = enabled;
        // The HashSet, HashMap and ArrayList copy constructors throw NullPointerException on a
        // null argument, so every collection parameter except actions must be non-null.
        this.materials = new HashSet<>(materials);
        this.worlds = new HashSet<>(worlds);
        this.maxStack = maxStack;
        this.maxAmountInInventory = maxAmountInInventory;
        this.bannedEnchantsMaxAllowed = new HashMap<>(bannedEnchantsMaxAllowed);
        this.maxTotalEnchants = maxTotalEnchants;
        this.nameRegex = nameRegex;
        this.loreRegex = loreRegex;
        this.customModelDataAllowed = new HashSet<>(customModelDataAllowed);
        this.actions = actions;

        this.nbtCheckEnabled = nbtCheckEnabled;
        this.bannedNbtKeyRegexes = new ArrayList<>(bannedNbtKeyRegexes);
        this.bannedNbtValueRegexes = new ArrayList<>(bannedNbtValueRegexes);
        this.bannedNbtDumpRegex = bannedNbtDumpRegex;

        this.maxAttributeModifier = maxAttributeModifier;
        this.forbidUnbreakable = forbidUnbreakable;
        this.forbidAttributeModifiers = forbidAttributeModifiers;

        this.potionCheckEnabled = potionCheckEnabled;
        this.maxPotionEffects = maxPotionEffects;
        this.maxPotionAmplifier = maxPotionAmplifier;
        this.maxPotionDurationTicks = maxPotionDurationTicks;
        // Copied like the other sets, so duplicate effect types passed in collapse to one.
        this.bannedPotionEffects = new HashSet<>(bannedPotionEffects);
        this.forbidCustomPotionEffects = forbidCustomPotionEffects;
        this.forbidOversizedPotionPayload = forbidOversizedPotionPayload;

        this.bookCheckEnabled = bookCheckEnabled;
        this.maxBookPages = maxBookPages;
        this.maxBookPageLength = maxBookPageLength;
        this.maxBookTotalChars = maxBookTotalChars;
        this.bookTitleRegex = bookTitleRegex;
        this.bookAuthorRegex = bookAuthorRegex;
        this.bookPageRegex = bookPageRegex;
        this.forbidBookClickEvents = forbidBookClickEvents;
        this.forbidBookHoverEvents = forbidBookHoverEvents;

        this.shulkerDeepScan = shulkerDeepScan;
        this.shulkerMaxNestingDepth = shulkerMaxNestingDepth;
        this.removeShulkerIfAnyIllegalInside = removeShulkerIfAnyIllegalInside;
    }

    public String getId() { return id; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /**
     * Getters hand back the internal collections themselves, not copies, so a change made through
     * them alters this rule.
     */
    public Set<Material> getMaterials() { return materials; }
    public Set<String> getWorlds() { return worlds; }

    /**
     * An empty set makes the rule apply everywhere; otherwise the name must be present exactly or
     * the set must contain "*". Example: with worlds {"world"}, "world" gives true but "World" and
     * "world_nether" give false, while {"world", "*"} gives true for all three. A null name gives
     * false unless the set is empty or holds "*", because HashSet.contains(null) finds no entry.
     */
    public boolean appliesToWorld(String worldName) {
        if (worlds.isEmpty()) return true;
        return worlds.contains(worldName) || worlds.contains("*");
    }

    public int getMaxStack() { return maxStack; }
    public int getMaxAmountInInventory() { return maxAmountInInventory; }

    public Map<Enchantment, Integer> getBannedEnchantsMaxAllowed() { return bannedEnchantsMaxAllowed; }
    public int getMaxTotalEnchants() { return maxTotalEnchants; }

    public Pattern getNameRegex() { return nameRegex; }
    public Pattern getLoreRegex() { return loreRegex; }

    public Set<Integer> getCustomModelDataAllowed() { return customModelDataAllowed; }

    public List<RuleAction> getActions() { return actions; }

    public boolean isNbtCheckEnabled() { return nbtCheckEnabled; }
    public List<Pattern> getBannedNbtKeyRegexes() { return bannedNbtKeyRegexes; }
    public List<Pattern> getBannedNbtValueRegexes() { return bannedNbtValueRegexes; }
    public Pattern getBannedNbtDumpRegex() { return bannedNbtDumpRegex; }

    public double getMaxAttributeModifier() { return maxAttributeModifier; }
    public boolean isForbidUnbreakable() { return forbidUnbreakable; }
    public boolean isForbidAttributeModifiers() { return forbidAttributeModifiers; }

    public boolean isPotionCheckEnabled() { return potionCheckEnabled; }
    public int getMaxPotionEffects() { return maxPotionEffects; }
    public int getMaxPotionAmplifier() { return maxPotionAmplifier; }
    public int getMaxPotionDurationTicks() { return maxPotionDurationTicks; }
    public Set<PotionEffectType> getBannedPotionEffects() { return bannedPotionEffects; }
    public boolean isForbidCustomPotionEffects() { return forbidCustomPotionEffects; }
    public boolean isForbidOversizedPotionPayload() { return forbidOversizedPotionPayload; }

    public boolean isBookCheckEnabled() { return bookCheckEnabled; }
    public int getMaxBookPages() { return maxBookPages; }
    public int getMaxBookPageLength() { return maxBookPageLength; }
    public int getMaxBookTotalChars() { return maxBookTotalChars; }
    public Pattern getBookTitleRegex() { return bookTitleRegex; }
    public Pattern getBookAuthorRegex() { return bookAuthorRegex; }
    public Pattern getBookPageRegex() { return bookPageRegex; }
    public boolean isForbidBookClickEvents() { return forbidBookClickEvents; }
    public boolean isForbidBookHoverEvents() { return forbidBookHoverEvents; }

    public boolean isShulkerDeepScan() { return shulkerDeepScan; }
    public int getShulkerMaxNestingDepth() { return shulkerMaxNestingDepth; }
    public boolean isRemoveShulkerIfAnyIllegalInside() { return removeShulkerIfAnyIllegalInside; }
}
