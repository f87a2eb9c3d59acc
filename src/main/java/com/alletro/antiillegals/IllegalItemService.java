/*
 * Checks item stacks against configured rules and reports whether each is legal, with a reason
 * string for the first failed test. checkItemAgainstRule runs cheap tests in a fixed order:
 * material filter, stack and inventory counts, enchantments, name, lore and model data. It then
 * hands off to the NBT, potion, book and shulker helpers, and the first illegal result wins.
 * Shulker scanning calls checkItemAgainstRule again on each stored item with a depth one higher.
 * scrubShulkerContents reuses the same checks to delete offending stacks inside a shulker in
 * place. The NBT tests see the item through its YAML serialization.
 */
package com.alletro.antiillegals;

import com.alletro.antiillegals.model.CheckResult;
import com.alletro.antiillegals.model.IllegalRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;

public final class IllegalItemService {
    /**
     * Supplies the rule lists handed out by getRules and getRulesForWorld; the checks themselves
     * take rules only as arguments.
     */
    private final ConfigManager configManager;

    public IllegalItemService(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Entry point for an item held directly, not inside a shulker, so the nesting depth starts at
     * 0.
     */
    public CheckResult checkItemAgainstRule(ItemStack item, IllegalRule rule, int inventoryAmountForType) {
        return checkItemAgainstRule(item, rule, inventoryAmountForType, 0);
    }

    /**
     * Returns at the first failing test, so an item breaking several tests reports only the
     * earliest in this order. The inventory amount is supplied by the caller, and nestingDepth
     * counts how many shulkers enclose the item.
     */
    public CheckResult checkItemAgainstRule(ItemStack item, IllegalRule rule, int inventoryAmountForType, int nestingDepth) {
        if (item == null || item.getType().isAir()) return CheckResult.legal();
        if (!rule.isEnabled()) return CheckResult.legal();

        // An empty material list makes the rule apply to every material; otherwise other materials
        // pass untouched.
        if (!rule.getMaterials().isEmpty() && !rule.getMaterials().contains(item.getType())) {
            return CheckResult.legal();
        }

        // A negative limit disables the test, as with every other ">= 0" guard here. For example,
        // with maxStack 64, a stack of 65 fails as "stack-size".
        if (rule.getMaxStack() >= 0 && item.getAmount() > rule.getMaxStack()) {
            return CheckResult.illegal("stack-size");
        }

        if (rule.getMaxAmountInInventory() >= 0 && inventoryAmountForType > rule.getMaxAmountInInventory()) {
            return CheckResult.illegal("inventory-amount");
        }

        // Only enchantments present in the banned map are limited. With sharpness mapped to 5, a
        // level 6 sharpness fails, while an unlisted enchantment at any level passes here.
        Map<Enchantment, Integer> enchants = item.getEnchantments();
        for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
            Integer maxAllowed = rule.getBannedEnchantsMaxAllowed().get(entry.getKey());
            if (maxAllowed != null && entry.getValue() > maxAllowed) {
                return CheckResult.illegal("over-enchant");
            }
        }

        // Counts distinct enchantments, not levels: three enchantments against a limit of 2 fails.
        if (rule.getMaxTotalEnchants() >= 0 && enchants.size() > rule.getMaxTotalEnchants()) {
            return CheckResult.illegal("too-many-enchants");
        }

        // Without meta, none of the name, lore, model data, NBT, potion, book or shulker tests can
        // apply.
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return CheckResult.legal();

        // Colour codes are stripped first so they cannot split a banned word, and find() matches
        // anywhere in the name.
        if (rule.getNameRegex() != null && meta.hasDisplayName()) {
            if (rule.getNameRegex().matcher(stripColor(meta.getDisplayName())).find()) {
                return CheckResult.illegal("name-regex");
            }
        }

        if (rule.getLoreRegex() != null && meta.hasLore()) {
            List<String> lore = meta.getLore();
            // One matching lore line is enough to fail the item.
            if (lore != null && lore.stream().anyMatch(l -> rule.getLoreRegex().matcher(stripColor(l)).find())) {
                return CheckResult.illegal("lore-regex");
            }
        }

        // An empty allowed list accepts any custom model data, and items without custom model data
        // always pass this test.
        if (!rule.getCustomModelDataAllowed().isEmpty() && meta.hasCustomModelData()) {
            if (!rule.getCustomModelDataAllowed().contains(meta.getCustomModelData())) {
                return CheckResult.illegal("custom-model-data");
            }
        }

        // The helpers run in this order and each returns legal when its feature is switched off in
        // the rule.
        CheckResult nbt = checkNbt(item, meta, rule);
        if (nbt.illegal()) return nbt;

        CheckResult potion = checkPotion(meta, rule);
        if (potion.illegal()) return potion;

        CheckResult book = checkBook(meta, rule);
        if (book.illegal()) return book;

        CheckResult shulker = checkShulker(item, meta, rule, nestingDepth);
        if (shulker.illegal()) return shulker;

        return CheckResult.legal();
    }

    private CheckResult checkNbt(ItemStack item, ItemMeta meta, IllegalRule rule) {
        if (!rule.isNbtCheckEnabled()) return CheckResult.legal();

        if (rule.isForbidUnbreakable() && meta.isUnbreakable()) {
            return CheckResult.illegal("nbt-unbreakable");
        }

        boolean hasModifiers = meta.hasAttributeModifiers();
        if (rule.isForbidAttributeModifiers() && hasModifiers) {
            return CheckResult.illegal("nbt-attribute-modifiers");
        }
        // The absolute value bounds negative modifiers too: with a limit of 10, an amount of -12
        // fails.
        if (hasModifiers && rule.getMaxAttributeModifier() >= 0) {
            for (Map.Entry<Attribute, Collection<AttributeModifier>> entry : meta.getAttributeModifiers().asMap().entrySet()) {
                for (AttributeModifier modifier : entry.getValue()) {
                    if (Math.abs(modifier.getAmount()) > rule.getMaxAttributeModifier()) {
                        return CheckResult.illegal("nbt-attribute-too-high");
                    }
                }
            }
        }

        // The whole YAML text of the item is matched as one string, so a single pattern can span
        // keys and values.
        String dump = serializeItemDump(item);
        if (rule.getBannedNbtDumpRegex() != null && rule.getBannedNbtDumpRegex().matcher(dump).find()) {
            return CheckResult.illegal("nbt-dump-regex");
        }

        // Entries have the form "path=value"; key patterns only see the path part
        for (String entry : flattenSerialized(item)) {
            for (Pattern keyPattern : rule.getBannedNbtKeyRegexes()) {
                // For "i.meta.x=5" the key pattern sees "i.meta.x".
                String key = entry.contains("=") ? entry.substring(0, entry.indexOf('=')) : entry;
                if (keyPattern.matcher(key).find()) {
                    return CheckResult.illegal("nbt-banned-key");
                }
            }
            for (Pattern valuePattern : rule.getBannedNbtValueRegexes()) {
                // Value patterns see the whole "path=value" entry, not only the value.
                if (valuePattern.matcher(entry).find()) {
                    return CheckResult.illegal("nbt-banned-value");
                }
            }
        }

        return CheckResult.legal();
    }

    private CheckResult checkPotion(ItemMeta meta, IllegalRule rule) {
        if (!rule.isPotionCheckEnabled()) return CheckResult.legal();
        if (!(meta instanceof PotionMeta potionMeta)) return CheckResult.legal();

        // Only custom effects are examined; the list is copied before it is read.
        List<PotionEffect> effects = new ArrayList<>(potionMeta.getCustomEffects());
        if (rule.isForbidCustomPotionEffects() && !effects.isEmpty()) {
            return CheckResult.illegal("potion-custom-effects");
        }
        if (rule.getMaxPotionEffects() >= 0 && effects.size() > rule.getMaxPotionEffects()) {
            return CheckResult.illegal("potion-too-many-effects");
        }
        // Rough size estimate of the serialized effect list
        int payloadChars = 0;
        for (PotionEffect effect : effects) {
            // Each effect adds its type name length plus 16; ten effects with ten-letter names
            // give 260, which exceeds 256.
            payloadChars += effect.getType().getName().length() + 16;
            if (rule.getBannedPotionEffects().contains(effect.getType())) {
                return CheckResult.illegal("potion-banned-effect");
            }
            if (rule.getMaxPotionAmplifier() >= 0 && effect.getAmplifier() > rule.getMaxPotionAmplifier()) {
                return CheckResult.illegal("potion-amplifier");
            }
            if (rule.getMaxPotionDurationTicks() >= 0 && effect.getDuration() > rule.getMaxPotionDurationTicks()) {
                return CheckResult.illegal("potion-duration");
            }
        }
        // Reached only when no single effect failed the loop's tests, since those return early.
        if (rule.isForbidOversizedPotionPayload() && payloadChars > 256) {
            return CheckResult.illegal("potion-oversized-payload");
        }
        return CheckResult.legal();
    }

    private CheckResult checkBook(ItemMeta meta, IllegalRule rule) {
        if (!rule.isBookCheckEnabled()) return CheckResult.legal();
        if (!(meta instanceof BookMeta bookMeta)) return CheckResult.legal();

        if (rule.getBookTitleRegex() != null && bookMeta.hasTitle()) {
            if (rule.getBookTitleRegex().matcher(stripColor(bookMeta.getTitle())).find()) {
                return CheckResult.illegal("book-title");
            }
        }
        if (rule.getBookAuthorRegex() != null && bookMeta.hasAuthor()) {
            if (rule.getBookAuthorRegex().matcher(stripColor(bookMeta.getAuthor())).find()) {
                return CheckResult.illegal("book-author");
            }
        }

        // A book without pages is treated as an empty list, so every page-based limit passes.
        List<String> pages = bookMeta.hasPages() ? bookMeta.getPages() : List.of();
        if (rule.getMaxBookPages() >= 0 && pages.size() > rule.getMaxBookPages()) {
            return CheckResult.illegal("book-too-many-pages");
        }

        int totalChars = 0;
        for (String page : pages) {
            // Length and page regex use the colour-stripped text, while the event tests below use
            // the raw page lowercased.
            String plain = stripColor(page);
            totalChars += plain.length();
            if (rule.getMaxBookPageLength() >= 0 && plain.length() > rule.getMaxBookPageLength()) {
                return CheckResult.illegal("book-page-too-long");
            }
            if (rule.getBookPageRegex() != null && rule.getBookPageRegex().matcher(plain).find()) {
                return CheckResult.illegal("book-page-regex");
            }
            String lower = page.toLowerCase(Locale.ROOT);
            if (rule.isForbidBookClickEvents() && (lower.contains("\"clickevent\"") || lower.contains("clickevent")
                    || lower.contains("\"action\":\"run_command\"") || lower.contains("\"action\":\"suggest_command\"")
                    || lower.contains("\"action\":\"open_url\""))) {
                return CheckResult.illegal("book-click-event");
            }
            if (rule.isForbidBookHoverEvents() && (lower.contains("\"hoverevent\"") || lower.contains("hoverevent"))) {
                return CheckResult.illegal("book-hover-event");
            }
        }

        // Checked after the loop, so a book fails this only when every page passed its own tests.
        if (rule.getMaxBookTotalChars() >= 0 && totalChars > rule.getMaxBookTotalChars()) {
            return CheckResult.illegal("book-total-chars");
        }
        return CheckResult.legal();
    }

    private CheckResult checkShulker(ItemStack item, ItemMeta meta, IllegalRule rule, int nestingDepth) {
        if (!rule.isShulkerDeepScan()) return CheckResult.legal();
        if (!isShulker(item.getType())) return CheckResult.legal();
        if (!(meta instanceof BlockStateMeta blockStateMeta)) return CheckResult.legal();

        BlockState state = blockStateMeta.getBlockState();
        if (!(state instanceof ShulkerBox shulkerBox)) return CheckResult.legal();

        // A negative configured depth counts as 0. With a limit of 1, a top-level shulker at depth
        // 0 is scanned, and a shulker inside it at depth 1 fails if it holds anything. With 0, any
        // non-empty top-level shulker fails.
        if (nestingDepth >= Math.max(0, rule.getShulkerMaxNestingDepth())) {
            if (containsAnyItem(shulkerBox.getInventory())) {
                return CheckResult.illegal("shulker-nesting-depth");
            }
            return CheckResult.legal();
        }

        Inventory inventory = shulkerBox.getInventory();
        for (ItemStack content : inventory.getContents()) {
            if (content == null || content.getType().isAir()) continue;
            // Each stored stack is checked against its own amount as the inventory amount, one
            // level deeper.
            CheckResult nested = checkItemAgainstRule(content, rule, content.getAmount(), nestingDepth + 1);
            if (nested.illegal()) {
                if (rule.isRemoveShulkerIfAnyIllegalInside()) return CheckResult.illegal("shulker-contains-illegal");
                // The inner reason is kept behind a prefix, so an over-enchanted sword two
                // shulkers deep reports "shulker-nested:shulker-nested:over-enchant".
                return CheckResult.illegal("shulker-nested:" + nested.reason());
            }
        }
        return CheckResult.legal();
    }

    /**
     * Deletes illegal stacks from a shulker item and its nested shulkers, returning true when
     * anything changed. A slot is cleared by the first rule that flags it.
     */
    public boolean scrubShulkerContents(ItemStack item, List<IllegalRule> rules) {
        if (item == null || !isShulker(item.getType())) return false;
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof BlockStateMeta blockStateMeta)) return false;
        BlockState state = blockStateMeta.getBlockState();
        if (!(state instanceof ShulkerBox shulkerBox)) return false;

        boolean changed = false;
        Inventory inventory = shulkerBox.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack content = inventory.getItem(slot);
            if (content == null || content.getType().isAir()) continue;
            // The inner shulker is scrubbed first and the changed stack written back to its slot,
            // so the rule loop below judges the cleaned version.
            if (isShulker(content.getType()) && scrubShulkerContents(content, rules)) {
                inventory.setItem(slot, content);
                changed = true;
            }
            // Nested shulkers are scrubbed above rather than removed for their contents
            for (IllegalRule rule : rules) {
                // Reasons that only describe what a nested shulker holds are skipped, so an inner
                // shulker stays after its contents are cleaned. It is removed only for a failure
                // of its own, such as its stack size.
                CheckResult result = checkItemAgainstRule(content, rule, content.getAmount(), 1);
                if (result.illegal() && !result.reason().startsWith("shulker-nested:")
                        && !result.reason().equals("shulker-contains-illegal")
                        && !result.reason().equals("shulker-nesting-depth")) {
                    inventory.setItem(slot, null);
                    changed = true;
                    break;
                }
            }
        }
        // Edits are made on the state obtained from the meta, so they reach the item only through
        // these two calls.
        if (changed) {
            blockStateMeta.setBlockState(shulkerBox);
            item.setItemMeta(blockStateMeta);
        }
        return changed;
    }

    private boolean containsAnyItem(Inventory inventory) {
        for (ItemStack stack : inventory.getContents()) {
            if (stack != null && !stack.getType().isAir()) return true;
        }
        return false;
    }

    /**
     * Covers the undyed shulker box and all sixteen dyed colours.
     */
    public static boolean isShulker(Material material) {
        return material == Material.SHULKER_BOX
                || material == Material.WHITE_SHULKER_BOX
                || material == Material.ORANGE_SHULKER_BOX
                || material == Material.MAGENTA_SHULKER_BOX
                || material == Material.LIGHT_BLUE_SHULKER_BOX
                || material == Material.YELLOW_SHULKER_BOX
                || material == Material.LIME_SHULKER_BOX
                || material == Material.PINK_SHULKER_BOX
                || material == Material.GRAY_SHULKER_BOX
                || material == Material.LIGHT_GRAY_SHULKER_BOX
                || material == Material.CYAN_SHULKER_BOX
                || material == Material.PURPLE_SHULKER_BOX
                || material == Material.BLUE_SHULKER_BOX
                || material == Material.BROWN_SHULKER_BOX
                || material == Material.GREEN_SHULKER_BOX
                || material == Material.RED_SHULKER_BOX
                || material == Material.BLACK_SHULKER_BOX;
    }

    /**
     * Stores the item under the key "i", so the YAML text holds the item's serialized form below
     * that key.
     */
    private String serializeItemDump(ItemStack item) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("i", item);
        return yaml.saveToString();
    }

    private List<String> flattenSerialized(ItemStack item) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("i", item);
        List<String> out = new ArrayList<>();
        // Deep values start from the key "i", so every flattened path begins with "i".
        flattenMap("", yaml.getValues(true), out);
        return out;
    }

    /**
     * Turns nested maps into "path=value" lines, joining map keys with '.' and indexing list
     * elements; a serializable object, such as the item itself, is read as its serialized map.
     * Example: {a:{b:1}, c:[x,{d:2}]} gives "a.b=1", "c[0]=x", "c[1].d=2".
     */
    private void flattenMap(String prefix, Map<String, Object> values, List<String> out) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey();
            Object value = entry.getValue();
            // Serializable objects are replaced by their map so their fields are flattened rather
            // than printed through toString.
            if (value instanceof ConfigurationSerializable serializable) value = serializable.serialize();
            if (value instanceof Map<?, ?> map) {
                flattenMap(key, (Map<String, Object>) map, out);
            } else if (value instanceof Collection<?> collection) {
                int index = 0;
                for (Object element : collection) {
                    if (element instanceof ConfigurationSerializable serializable) element = serializable.serialize();
                    if (element instanceof Map<?, ?> nested) {
                        flattenMap(key + "[" + index + "]", (Map<String, Object>) nested, out);
                    } else {
                        out.add(key + "[" + index + "]=" + element);
                    }
                    index++;
                }
            } else {
                out.add(key + "=" + value);
            }
        }
    }

    /**
     * A null input becomes an empty string. Section-sign codes and six-digit hex colours with or
     * without "&" are removed, so "§cBad&#12AB34Name" becomes "BadName".
     */
    private String stripColor(String input) {
        if (input == null) return "";
        return input.replaceAll("(?i)§[0-9A-FK-ORX]|&#[0-9A-Fa-f]{6}|#[0-9A-Fa-f]{6}", "");
    }

    /**
     * Delegates to the config manager; the rules are not cached here.
     */
    public List<IllegalRule> getRules() {
        return configManager.getRules();
    }

    public List<IllegalRule> getRulesForWorld(String worldName) {
        return configManager.getRulesForWorld(worldName);
    }
}
