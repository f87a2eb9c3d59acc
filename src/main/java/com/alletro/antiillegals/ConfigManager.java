/*
 * Turns config.yml into the in-memory rule model. reload re-reads the file, rebuilds the default
 * action list, the per-world rule-id sets and every IllegalRule, in that order. getRulesForWorld
 * then filters that list by enabled flag, the rule's own world list and, when world-rules is
 * enabled, the world's allowed ids. Bad materials, potion effects, actions and regexes are logged
 * and skipped rather than failing the load. Unknown enchantments are dropped without a warning.
 */
package com.alletro.antiillegals;

import com.alletro.antiillegals.model.IllegalRule;
import com.alletro.antiillegals.model.RuleAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

public final class ConfigManager {
    private final AntiIllegalsPlugin plugin;
    /**
     * Returned as-is by getRules, so commands and services share these IllegalRule instances.
     * Toggles made through them last until the next reload clears the list.
     */
    private final List<IllegalRule> rules = new ArrayList<>();
    /**
     * Keyed by world name in config order. A world with no entry falls back to
     * defaultWorldRuleSet.
     */
    private final Map<String, List<String>> worldRuleSets = new LinkedHashMap<>();
    private boolean worldRulesEnabled;
    /**
     * "*" in a rule-id list means every rule is allowed.
     */
    private List<String> defaultWorldRuleSet = List.of("*");
    private List<RuleAction> defaultActions = List.of(RuleAction.REMOVE, RuleAction.LOG);

    public ConfigManager(AntiIllegalsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Default actions must be loaded before rules, because a rule without its own actions copies
     * defaultActions. Both collections are cleared first, so rules or worlds removed from the file
     * disappear instead of piling up across reloads.
     */
    public void reload() {
        plugin.reloadConfig();
        plugin.saveResource("messages.yml", false);
        rules.clear();
        worldRuleSets.clear();
        loadDefaultActions();
        loadWorldRules();
        loadRules();
    }

    private void loadDefaultActions() {
        List<String> values = plugin.getConfig().getStringList("enforcement.default-actions");
        // An empty or missing list is treated as ["REMOVE", "LOG"].
        defaultActions = parseActionValues(values.isEmpty() ? List.of("REMOVE", "LOG") : values);
    }

    private void loadWorldRules() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("world-rules");
        if (section == null) {
            worldRulesEnabled = false;
            defaultWorldRuleSet = List.of("*");
            return;
        }
        worldRulesEnabled = section.getBoolean("enabled", false);
        List<String> defaults = section.getStringList("default");
        // An empty default list becomes ["*"], so enabling world-rules without a default still
        // lets every rule run in unlisted worlds.
        defaultWorldRuleSet = defaults.isEmpty() ? List.of("*") : List.copyOf(defaults);
        ConfigurationSection worlds = section.getConfigurationSection("worlds");
        if (worlds == null) {
            return;
        }
        for (String worldName : worlds.getKeys(false)) {
            // A world listed with an empty list is stored as empty, and resolveAllowedRuleIds
            // later turns that into "*".
            worldRuleSets.put(worldName, List.copyOf(worlds.getStringList(worldName)));
        }
    }

    private void loadRules() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("rules");
        if (section == null) {
            plugin.getLogger().warning("No rules section found in config.yml");
            return;
        }
        // Each key under rules becomes one rule with that key as its id. A key whose value is not
        // a section is skipped.
        for (String ruleId : section.getKeys(false)) {
            ConfigurationSection ruleSec = section.getConfigurationSection(ruleId);
            if (ruleSec == null) {
                continue;
            }
            ConfigurationSection nbt = ruleSec.getConfigurationSection("nbt");
            ConfigurationSection potion = ruleSec.getConfigurationSection("potion");
            ConfigurationSection book = ruleSec.getConfigurationSection("book");
            ConfigurationSection shulker = ruleSec.getConfigurationSection("shulker");
            // When a sub-section (nbt, potion, book, shulker) is absent, its flags are false, its
            // limits are -1, its regex lists are empty and its patterns are null. The one
            // exception is shulker nesting depth, which defaults to 1. Missing top-level limits
            // become 64 for max-stack and -1 for the others.
            IllegalRule rule = new IllegalRule(
                    ruleId,
                    ruleSec.getBoolean("enabled", true),
                    parseMaterials(ruleSec.getStringList("materials")),
                    parseWorldNames(ruleSec.getStringList("worlds")),
                    ruleSec.getInt("max-stack", 64),
                    ruleSec.getInt("max-amount-in-player-inventory", -1),
                    parseEnchantLimits(ruleSec.getConfigurationSection("banned-enchants")),
                    ruleSec.getInt("max-total-enchants", -1),
                    parseRegex(ruleSec.getString("name-regex", "")),
                    parseRegex(ruleSec.getString("lore-regex", "")),
                    new HashSet<>(ruleSec.getIntegerList("custom-model-data-allowed")),
                    parseActions(ruleSec.getStringList("actions")),
                    nbt != null && nbt.getBoolean("enabled", false),
                    parseRegexList(nbt == null ? List.of() : nbt.getStringList("banned-key-regex")),
                    parseRegexList(nbt == null ? List.of() : nbt.getStringList("banned-value-regex")),
                    parseRegex(nbt == null ? "" : nbt.getString("banned-dump-regex", "")),
                    nbt == null ? -1 : nbt.getDouble("max-attribute-modifier", -1),
                    nbt != null && nbt.getBoolean("forbid-unbreakable", false),
                    nbt != null && nbt.getBoolean("forbid-attribute-modifiers", false),
                    potion != null && potion.getBoolean("enabled", false),
                    potion == null ? -1 : potion.getInt("max-effects", -1),
                    potion == null ? -1 : potion.getInt("max-amplifier", -1),
                    potion == null ? -1 : potion.getInt("max-duration-ticks", -1),
                    parsePotionEffects(potion == null ? List.of() : potion.getStringList("banned-effects")),
                    potion != null && potion.getBoolean("forbid-custom-effects", false),
                    potion != null && potion.getBoolean("forbid-oversized-payload", false),
                    book != null && book.getBoolean("enabled", false),
                    book == null ? -1 : book.getInt("max-pages", -1),
                    book == null ? -1 : book.getInt("max-page-length", -1),
                    book == null ? -1 : book.getInt("max-total-chars", -1),
                    parseRegex(book == null ? "" : book.getString("title-regex", "")),
                    parseRegex(book == null ? "" : book.getString("author-regex", "")),
                    parseRegex(book == null ? "" : book.getString("page-regex", "")),
                    book != null && book.getBoolean("forbid-click-events", false),
                    book != null && book.getBoolean("forbid-hover-events", false),
                    shulker != null && shulker.getBoolean("deep-scan", false),
                    shulker == null ? 1 : shulker.getInt("max-nesting-depth", 1),
                    shulker != null && shulker.getBoolean("remove-if-any-illegal-inside", false)
            );
            rules.add(rule);
        }
    }

    private Set<String> parseWorldNames(List<String> values) {
        Set<String> out = new HashSet<>();
        for (String value : values) {
            // Null or blank world names are dropped, so an empty worlds list yields an empty set.
            if (value != null && !value.isBlank()) {
                out.add(value);
            }
        }
        return out;
    }

    private Set<Material> parseMaterials(List<String> values) {
        Set<Material> out = new HashSet<>();
        for (String value : values) {
            try {
                // Names are uppercased before lookup, so "diamond_sword" matches DIAMOND_SWORD. An
                // unknown name is logged and left out, and the rest of the list still loads.
                out.add(Material.valueOf(value.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Unknown material in config: " + value);
            }
        }
        return out;
    }

    private Map<Enchantment, Integer> parseEnchantLimits(ConfigurationSection section) {
        Map<Enchantment, Integer> out = new HashMap<>();
        if (section == null) {
            return out;
        }
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            // The key is uppercased and looked up by enchantment name. Unknown names and
            // non-numeric values are dropped without a warning.
            Enchantment enchantment = Enchantment.getByName(entry.getKey().toUpperCase(Locale.ROOT));
            if (enchantment != null && entry.getValue() instanceof Number num) {
                out.put(enchantment, num.intValue());
            }
        }
        return out;
    }

    private Set<PotionEffectType> parsePotionEffects(List<String> values) {
        Set<PotionEffectType> out = new HashSet<>();
        for (String value : values) {
            // "instant-health" and "Instant_Health" both become "INSTANT_HEALTH" before lookup.
            String normalized = value.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            PotionEffectType type = PotionEffectType.getByName(normalized);
            // If the normalized name finds nothing, "HEAL" and "HARM" are retried as
            // INSTANT_HEALTH and INSTANT_DAMAGE.
            if (type == null && normalized.equals("HEAL")) {
                type = PotionEffectType.getByName("INSTANT_HEALTH");
            }
            if (type == null && normalized.equals("HARM")) {
                type = PotionEffectType.getByName("INSTANT_DAMAGE");
            }
            if (type == null) {
                plugin.getLogger().warning("Unknown potion effect in config: " + value);
                continue;
            }
            out.add(type);
        }
        return out;
    }

    private Pattern parseRegex(String regex) {
        // null stands for "no pattern configured". A blank string and an uncompilable regex both
        // give null, and only the latter is logged.
        if (regex == null || regex.isBlank()) {
            return null;
        }
        try {
            return Pattern.compile(regex);
        } catch (PatternSyntaxException ex) {
            plugin.getLogger().warning("Invalid regex in config: " + regex);
            return null;
        }
    }

    /**
     * Entries that are blank or fail to compile are left out, so the result can be shorter than
     * the config list.
     */
    private List<Pattern> parseRegexList(List<String> values) {
        List<Pattern> out = new ArrayList<>();
        for (String value : values) {
            Pattern pattern = parseRegex(value);
            if (pattern != null) {
                out.add(pattern);
            }
        }
        return out;
    }

    private List<RuleAction> parseActions(List<String> values) {
        if (values.isEmpty()) {
            // A fresh copy is made so that no two rules share one mutable action list.
            return new ArrayList<>(defaultActions);
        }
        return parseActionValues(values);
    }

    private List<RuleAction> parseActionValues(List<String> values) {
        List<RuleAction> out = new ArrayList<>();
        for (String value : values) {
            try {
                out.add(RuleAction.valueOf(value.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Unknown action in config: " + value);
            }
        }
        // If every configured name is unknown, for example ["bogus"], the result falls back to
        // REMOVE and LOG rather than an empty list. ["remove", "bogus"] gives just [REMOVE] plus
        // one warning.
        if (out.isEmpty()) {
            out.add(RuleAction.REMOVE);
            out.add(RuleAction.LOG);
        }
        return out;
    }

    public List<IllegalRule> getRules() {
        return rules;
    }

    /**
     * A rule is returned only if it is enabled, accepts this world name, and is allowed by the
     * world's id set. For example, with world-rules enabled and "nether" mapped to ["pvp"], the
     * rule "pvp" passes in the nether while "books" is skipped. In a world with no entry, the
     * default list decides.
     */
    public List<IllegalRule> getRulesForWorld(String worldName) {
        List<IllegalRule> applicable = new ArrayList<>();
        Set<String> allowedIds = resolveAllowedRuleIds(worldName);
        for (IllegalRule rule : rules) {
            if (!rule.isEnabled()) {
                continue;
            }
            if (!rule.appliesToWorld(worldName)) {
                continue;
            }
            if (allowedIds != null && !allowedIds.contains("*") && !allowedIds.contains(rule.getId())) {
                continue;
            }
            applicable.add(rule);
        }
        return applicable;
    }

    private Set<String> resolveAllowedRuleIds(String worldName) {
        // null means no world-level filtering. getRulesForWorld then keeps every enabled rule
        // whose own world list allows the world.
        if (!worldRulesEnabled) {
            return null;
        }
        List<String> ids = worldRuleSets.getOrDefault(worldName, defaultWorldRuleSet);
        // An empty id list means every rule is allowed, the same as "*".
        if (ids == null || ids.isEmpty()) {
            return Collections.singleton("*");
        }
        return new HashSet<>(ids);
    }

    public boolean isWorldRulesEnabled() {
        return worldRulesEnabled;
    }

    /**
     * The live map is returned, so changes by a caller affect later lookups until the next reload
     * clears it.
     */
    public Map<String, List<String>> getWorldRuleSets() {
        return worldRuleSets;
    }

    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }
}
