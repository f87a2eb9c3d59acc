/*
 * Calls IllegalItemService.checkItemAgainstRule directly on items built from YAML and asserts the
 * reason string that each check family returns, with "" meaning legal. One server is started for
 * the whole class from a single config, so every test reads the same loaded rules; only the
 * shulker scrub test builds a second server, because it needs a full scan. The rule bad mixes
 * valid entries with an unknown material, an invalid regex, an unknown enchantment, an unknown
 * effect and an unknown action, so the last test can check the startup warnings and which entries
 * are kept.
 */
package com.alletro.antiillegals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alletro.antiillegals.model.IllegalRule;
import com.alletro.antiillegals.model.RuleAction;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** IllegalItemService's check families on rules as ConfigManager loads them, and its error paths. */
class RuleCheckTest {
    /**
     * default-actions gives WARN to every rule that lists no actions.
     */
    private static final String CONFIG = """
            enforcement: {default-actions: [WARN]}
            rules:
              stack: {materials: [STONE], max-stack: 64, max-amount-in-player-inventory: 100}
              enchants: {banned-enchants: {SHARPNESS: 5}, max-total-enchants: 2}
              names: {name-regex: "(?i)duped", lore-regex: "spawned", custom-model-data-allowed: [1001]}
              nbt: {nbt: {enabled: true, forbid-unbreakable: true, max-attribute-modifier: 10, banned-dump-regex: secret,
                          banned-key-regex: ["\\\\.internal$"], banned-value-regex: ["run_command"]}}
              modifiers: {nbt: {enabled: true, forbid-attribute-modifiers: true}}
              potion: {potion: {enabled: true, max-effects: 2, max-amplifier: 1, max-duration-ticks: 600, banned-effects: [HARM]}}
              potion-strict: {potion: {enabled: true, forbid-custom-effects: true}}
              potion-payload: {potion: {enabled: true, forbid-oversized-payload: true}}
              book: {book: {enabled: true, max-pages: 2, max-page-length: 10, max-total-chars: 15, title-regex: bad,
                            author-regex: "^evil$", page-regex: crash}}
              book-events: {book: {enabled: true, forbid-click-events: true, forbid-hover-events: true}}
              shulker: {shulker: {deep-scan: true, max-nesting-depth: 1}}
              shulker-remove: {shulker: {deep-scan: true, remove-if-any-illegal-inside: true}}
              bad: {materials: [STONE, NOT_A_BLOCK], name-regex: "([", banned-enchants: {NOT_AN_ENCHANT: 1, SHARPNESS: 2},
                    potion: {banned-effects: [NOT_AN_EFFECT, instant-damage]}, actions: [EXPLODE]}
            """;

    /**
     * Static, so one folder and one server serve all tests in the class.
     */
    @TempDir
    static Path root;
    static TestServer s;
    static IllegalItemService service;

    @BeforeAll
    static void start() throws Exception {
        s = new TestServer(root, CONFIG);
        // The service is built on the plugin's own ConfigManager, so it checks against the rules
        // parsed from CONFIG.
        service = new IllegalItemService(s.plugin.getConfigManager());
    }

    private static IllegalRule rule(String id) {
        // orElseThrow fails the test outright if the config dropped a rule id.
        return s.plugin.getConfigManager().getRules().stream().filter(r -> r.getId().equals(id)).findFirst().orElseThrow();
    }

    private static ItemStack item(String yaml) {
        // SnakeYAML turns the text into a map, which ItemStack.deserialize builds into an item.
        return ItemStack.deserialize(new Yaml().load(yaml));
    }

    /** The reason the rule gives, "" where the item is legal. */
    private static String check(String rule, String item, int inventoryAmount) {
        // inventoryAmount is the player-wide total that max-amount-in-player-inventory is compared
        // against.
        return service.checkItemAgainstRule(item(item), rule(rule), inventoryAmount).reason();
    }

    private static String check(String rule, String item) {
        // An inventory total of 1 keeps the inventory cap out of the result.
        return check(rule, item, 1);
    }

    @Test
    void stackSizeAndInventoryAmount() {
        // 65 exceeds max-stack 64.
        assertEquals("stack-size", check("stack", "{type: STONE, amount: 65}"));
        // A total of 100 equals the cap and passes, so the cap is inclusive.
        assertEquals("", check("stack", "{type: STONE, amount: 64}", 100));
        // 101 is one over the cap of 100, even though the stack itself is small.
        assertEquals("inventory-amount", check("stack", "{type: STONE, amount: 10}", 101));
        // DIRT is not among the rule's materials, so no amount is checked.
        assertEquals("", check("stack", "{type: DIRT, amount: 65}", 500));
    }

    @Test
    void enchantmentCapsAndTotal() {
        // SHARPNESS 6 exceeds its cap of 5.
        assertEquals("over-enchant", check("enchants", "{type: DIAMOND_SWORD, meta: {enchants: {SHARPNESS: 6}}}"));
        // SMITE is not capped, and 2 enchants equal max-total-enchants 2.
        assertEquals("", check("enchants", "{type: DIAMOND_SWORD, meta: {enchants: {SHARPNESS: 5, SMITE: 9}}}"));
        // 3 enchants exceed the total of 2 even though each level is low.
        assertEquals("too-many-enchants",
                check("enchants", "{type: DIAMOND_SWORD, meta: {enchants: {SHARPNESS: 1, SMITE: 1, LOOTING: 1}}}"));
    }

    @Test
    void nameAndLoreRegexAfterColourCodesAndCustomModelData() {
        // Colour codes are removed first: "§cDu§lPED pick" becomes "DuPED pick", which the
        // case-insensitive regex matches.
        assertEquals("name-regex", check("names", "{type: STONE, meta: {display-name: '§cDu§lPED pick'}}"));
        // The hex colour code is removed, leaving "spawned" for the lore regex to match.
        assertEquals("lore-regex", check("names", "{type: STONE, meta: {lore: [fine, 'spa&#ff0000wned']}}"));
        // 7 is not in the allowed list [1001].
        assertEquals("custom-model-data", check("names", "{type: STONE, meta: {custom-model-data: 7}}"));
        // 1001 is allowed, "Spawn" has no "duped" and "x" has no "spawned".
        assertEquals("", check("names", "{type: STONE, meta: {custom-model-data: 1001, display-name: Spawn, lore: [x]}}"));
    }

    @Test
    void nbtChecks() {
        assertEquals("nbt-unbreakable", check("nbt", "{type: STONE, meta: {unbreakable: true}}"));
        // Modifiers are compared by magnitude: -20 is over 10 even though 1.0 is not.
        assertEquals("nbt-attribute-too-high", check("nbt", "{type: STONE, meta: {attribute-modifiers: {ARMOR: [1.0, -20.0]}}}"));
        // A magnitude of exactly 10 passes, so the limit is inclusive.
        assertEquals("", check("nbt", "{type: STONE, meta: {attribute-modifiers: {ARMOR: [-10.0]}}}"));
        // The banned dump regex finds "secret" in the item's data.
        assertEquals("nbt-dump-regex", check("nbt", "{type: STONE, meta: {display-name: a secret}}"));
        // Keys are matched as dotted paths, so internal under meta ends in ".internal".
        assertEquals("nbt-banned-key", check("nbt", "{type: STONE, meta: {internal: abc}}"));
        // Values inside lists are checked too: the second lore line matches.
        assertEquals("nbt-banned-value", check("nbt", "{type: STONE, meta: {lore: [ok, run_command]}}"));
        // With forbid-attribute-modifiers, even a small modifier is flagged.
        assertEquals("nbt-attribute-modifiers", check("modifiers", "{type: STONE, meta: {attribute-modifiers: {ARMOR: [0.5]}}}"));
    }

    @Test
    void potionChecks() {
        String potion = "{type: POTION, meta: {custom-effects: [%s]}}";
        // 3 effects exceed max-effects 2.
        assertEquals("potion-too-many-effects", check("potion", potion.formatted("{type: SPEED}, {type: HASTE}, {type: LUCK}")));
        // HARM in the config resolves to INSTANT_DAMAGE.
        assertEquals("potion-banned-effect", check("potion", potion.formatted("{type: INSTANT_DAMAGE}")));
        // Amplifier 2 exceeds 1.
        assertEquals("potion-amplifier", check("potion", potion.formatted("{type: SPEED, amplifier: 2}")));
        // 601 ticks exceeds 600.
        assertEquals("potion-duration", check("potion", potion.formatted("{type: SPEED, duration: 601}")));
        // Values equal to both limits pass.
        assertEquals("", check("potion", potion.formatted("{type: SPEED, amplifier: 1, duration: 600}")));
        // Potion checks run only on potion items, so a stone with effects passes.
        assertEquals("", check("potion", "{type: STONE, meta: {custom-effects: [{type: INSTANT_DAMAGE}]}}"));
        // forbid-custom-effects flags any custom effect at all.
        assertEquals("potion-custom-effects", check("potion-strict", potion.formatted("{type: SPEED}")));
        // Each effect counts its name's length plus 16 toward the limit of 256: 8 x 35 is over.
        String effect = "{type: HERO_OF_THE_VILLAGE}, ";
        assertEquals("potion-oversized-payload", check("potion-payload", potion.formatted(effect.repeat(8))));
    }

    @Test
    void bookChecks() {
        String book = "{type: WRITTEN_BOOK, meta: %s}";
        // The title regex finds "bad" anywhere in the title.
        assertEquals("book-title", check("book", book.formatted("{title: so bad}")));
        // The anchored author regex needs the whole author to be "evil".
        assertEquals("book-author", check("book", book.formatted("{author: evil}")));
        // "evilest" fails the anchored regex, and the colour code is not counted, leaving 10
        // characters, exactly the page limit.
        assertEquals("", check("book", book.formatted("{author: evilest, pages: ['§c0123456789']}")));
        // 3 pages exceed max-pages 2.
        assertEquals("book-too-many-pages", check("book", book.formatted("{pages: [a, b, c]}")));
        // 11 characters exceed max-page-length 10.
        assertEquals("book-page-too-long", check("book", book.formatted("{pages: [01234567890]}")));
        assertEquals("book-page-regex", check("book", book.formatted("{pages: [crash]}")));
        // Each page of 8 fits, but 8 + 8 = 16 exceeds max-total-chars 15.
        assertEquals("book-total-chars", check("book", book.formatted("{pages: [12345678, 12345678]}")));
        // A page whose JSON holds a clickEvent is flagged.
        assertEquals("book-click-event", check("book-events", book.formatted("{pages: ['{\"clickEvent\":{}}']}")));
        assertEquals("book-hover-event", check("book-events", book.formatted("{pages: ['{\"hoverEvent\":{}}']}")));
    }

    @Test
    void shulkerDepthNestedReasonAndRemoveIfAnyIllegalInside() {
        String box = "{type: SHULKER_BOX, meta: {items: [%s]}}";
        // A nested finding reports "shulker-nested:" plus the inner reason; the dirt is legal.
        assertEquals("shulker-nested:stack-size", check("shulker", box.formatted("{type: DIRT}, {type: STONE, amount: 65}")));
        // One box inside a box is depth 1, which max-nesting-depth 1 allows.
        assertEquals("", check("shulker", box.formatted("{type: RED_SHULKER_BOX}")));
        // The inner box holds dirt, so the outer box is two levels deep, over the limit of 1.
        assertEquals("shulker-nested:shulker-nesting-depth", check("shulker", box.formatted(box.formatted("{type: DIRT}"))));
        // remove-if-any-illegal-inside reports its own reason instead of the nested one.
        assertEquals("shulker-contains-illegal", check("shulker-remove", box.formatted("{type: STONE, amount: 65}")));
    }

    @Test
    void scanScrubsOffendingItemsOutOfShulkers() throws Exception {
        // SHULKER_BOX and STONE are both listed materials, but only the 65-stone stack breaks the
        // default stack limit.
        TestServer server = new TestServer(root.resolve("scrub"),
                "rules:\n  scrub: {materials: [SHULKER_BOX, STONE], shulker: {deep-scan: true}}\n");
        server.run("join Alex world", "give Alex {type: SHULKER_BOX, meta: {items: [{type: STONE, amount: 65}, {type: STONE}]}}",
                "antiillegal scan Alex");
        // The scan takes the offending stack out of the box and keeps the box with its legal
        // single stone.
        assertEquals("Alex: 1 stack(s)\n  slot 0: {type: SHULKER_BOX, amount: 1, meta: {items: [{type: STONE, amount: 1}]}}\n",
                server.run("inv Alex"));
    }

    @Test
    void configErrorsAreWarnedAndFallBack() {
        // Each bad entry printed one warning at startup.
        for (String warning : new String[]{"Unknown material in config: NOT_A_BLOCK", "Invalid regex in config: ([",
                "Unknown potion effect in config: NOT_AN_EFFECT", "Unknown action in config: EXPLODE"}) {
            assertTrue(s.startup.contains("[AntiIllegals] " + warning), s.startup);
        }
        IllegalRule bad = rule("bad");
        // NOT_A_BLOCK is dropped and STONE kept.
        assertEquals(Set.of(Material.STONE), bad.getMaterials());
        // The invalid regex leaves no name regex instead of failing the rule.
        assertNull(bad.getNameRegex());
        // The unknown enchantment is dropped and SHARPNESS keeps its cap of 2.
        assertEquals(Map.of(Enchantment.SHARPNESS, 2), bad.getBannedEnchantsMaxAllowed());
        // NOT_AN_EFFECT is dropped, and lowercase "instant-damage" is accepted as INSTANT_DAMAGE.
        assertEquals(Set.of(PotionEffectType.INSTANT_DAMAGE), bad.getBannedPotionEffects());
        // A rule whose only action is unknown falls back to REMOVE and LOG, not to
        // default-actions.
        assertEquals(List.of(RuleAction.REMOVE, RuleAction.LOG), bad.getActions());
        // A rule that lists no actions gets default-actions, here WARN.
        assertEquals(List.of(RuleAction.WARN), rule("stack").getActions());
    }
}
