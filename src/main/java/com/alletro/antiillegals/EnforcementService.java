/*
 * Checks player inventories, other inventories and dropped item entities against the rules that
 * IllegalItemService returns for their world, and applies the actions of each matched rule.
 * scanPlayer and scanInventory go through each slot. They first scrub shulker boxes against every
 * rule, then test the rules in order. The first rule that finds the slot illegal either scrubs
 * nested contents or runs handleViolation, and the remaining rules are skipped for that slot.
 * Ground items follow a parallel path through handleGroundItem and applyGroundActions. Two
 * concurrent maps are shared by all paths: per-player staff-alert timestamps and per-rule
 * detection counters.
 */
package com.alletro.antiillegals;

import com.alletro.antiillegals.model.CheckResult;
import com.alletro.antiillegals.model.IllegalRule;
import com.alletro.antiillegals.model.RuleAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class EnforcementService {

    private final AntiIllegalsPlugin plugin;
    private final IllegalItemService illegalItemService;
    private final MessageService messages;

    /**
     * Epoch-millisecond time of the last staff alert for each offender; notifyStaff reads and
     * writes it to throttle alerts per player.
     */
    private final Map<UUID, Long> lastAlertTime = new ConcurrentHashMap<>();
    /**
     * Detection count per rule id, raised once for each handled violation, successful scrub or
     * matched ground item; getDetectedByRuleSnapshot exposes a copy.
     */
    private final Map<String, Integer> detectedByRule = new ConcurrentHashMap<>();

    public EnforcementService(AntiIllegalsPlugin plugin, IllegalItemService illegalItemService, MessageService messages) {
        this.plugin = plugin;
        this.illegalItemService = illegalItemService;
        this.messages = messages;
    }

    /**
     * The returned total mixes units: a scrubbed shulker adds 1, REMOVE adds the whole stack
     * amount (64 for a full stack), and CLEAR_INVENTORY guarantees at least 1.
     */
    public int scanPlayer(Player player, String source) {
        if (!plugin.getConfigManager().getConfig().getBoolean("settings.enabled", true)) {
            return 0;
        }
        if (shouldBypass(player)) {
            return 0;
        }

        String worldName = player.getWorld().getName();
        List<IllegalRule> rules = illegalItemService.getRulesForWorld(worldName);
        int removed = 0;

        PlayerInventory inv = player.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null || item.getType().isAir()) continue;

            // Every shulker box is scrubbed against all rules before the rule loop runs, so the
            // loop sees the already cleaned box; one scrub counts as 1 however many inner items
            // went.
            if (IllegalItemService.isShulker(item.getType())) {
                if (illegalItemService.scrubShulkerContents(item, rules)) {
                    inv.setItem(i, item);
                    removed++;
                }
            }

            // Amount limits are judged on the inventory-wide total of this material, not this
            // stack, so two stacks of 40 are checked as 80.
            int totalTypeAmount = countMaterial(inv, item.getType().name());
            for (IllegalRule rule : rules) {
                CheckResult check = illegalItemService.checkItemAgainstRule(item, rule, totalTypeAmount);
                if (!check.illegal()) continue;

                // Nested matches inside a box that may be kept are scrubbed with only this rule
                // rather than deleting the whole box.
                if (shouldScrubInsteadOfRemove(check, rule, item)) {
                    if (illegalItemService.scrubShulkerContents(item, List.of(rule))) {
                        inv.setItem(i, item);
                        removed++;
                        notifyStaff(player, rule);
                        detectedByRule.merge(rule.getId(), 1, Integer::sum);
                        logDetection(player, rule, source + ":" + check.reason() + ":scrubbed");
                    }
                    // Only the first illegal rule acts on a slot, even when the scrub found
                    // nothing to remove.
                    break;
                }

                removed += handleViolation(player, inv, i, item, rule, source + ":" + check.reason());
                break;
            }
        }

        // Pushes the slot changes made through setItem and clear to the client.
        player.updateInventory();
        return removed;
    }

    /**
     * Mirrors scanPlayer for an arbitrary inventory, using the owner for bypass, world rules and
     * alerts; unlike scanPlayer, its scrub branch writes no console log and it sends no inventory
     * update.
     */
    public int scanInventory(Player owner, Inventory inventory, String source) {
        if (!plugin.getConfigManager().getConfig().getBoolean("settings.enabled", true)) {
            return 0;
        }
        if (shouldBypass(owner)) {
            return 0;
        }
        String worldName = owner.getWorld().getName();
        List<IllegalRule> rules = illegalItemService.getRulesForWorld(worldName);
        int removed = 0;

        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item == null || item.getType().isAir()) continue;

            if (IllegalItemService.isShulker(item.getType())) {
                if (illegalItemService.scrubShulkerContents(item, rules)) {
                    inventory.setItem(i, item);
                    removed++;
                }
            }

            int totalTypeAmount = countMaterial(inventory, item.getType().name());
            for (IllegalRule rule : rules) {
                CheckResult check = illegalItemService.checkItemAgainstRule(item, rule, totalTypeAmount);
                if (!check.illegal()) continue;

                if (shouldScrubInsteadOfRemove(check, rule, item)) {
                    if (illegalItemService.scrubShulkerContents(item, List.of(rule))) {
                        inventory.setItem(i, item);
                        removed++;
                        notifyStaff(owner, rule);
                        detectedByRule.merge(rule.getId(), 1, Integer::sum);
                    }
                    break;
                }

                removed += handleViolation(owner, inventory, i, item, rule, source + ":" + check.reason());
                break;
            }
        }

        return removed;
    }

    public boolean isGroundScanningEnabled() {
        return plugin.getConfigManager().getConfig().getBoolean("settings.scan-ground-items", true);
    }

    /**
     * Handles illegal item entities within a radius around a player.
     */
    public int purgeGroundItems(Player center, int radius) {
        if (!isGroundScanningEnabled()) {
            return 0;
        }
        int removed = 0;
        for (Item itemEntity : center.getWorld().getEntitiesByClass(Item.class)) {
            // Squared distances avoid a square root; radius is widened to double before
            // multiplying, so a radius of 50000 gives 2.5e9 instead of overflowing int.
            if (itemEntity.getLocation().distanceSquared(center.getLocation()) > (double) radius * radius) {
                continue;
            }
            if (handleGroundItem(itemEntity, "purgeground")) {
                removed++;
            }
        }
        return removed;
    }

    public boolean handleGroundItem(Item itemEntity, String source) {
        if (!plugin.getConfigManager().getConfig().getBoolean("settings.enabled", true)) {
            return false;
        }
        if (!isGroundScanningEnabled()) {
            return false;
        }
        ItemStack stack = itemEntity.getItemStack();
        if (stack == null || stack.getType().isAir()) {
            return false;
        }

        String worldName = itemEntity.getWorld().getName();
        List<IllegalRule> rules = illegalItemService.getRulesForWorld(worldName);

        for (IllegalRule rule : rules) {
            // A dropped entity has no inventory around it, so amount checks use only this stack's
            // own count.
            CheckResult check = illegalItemService.checkItemAgainstRule(stack, rule, stack.getAmount());
            if (!check.illegal()) {
                continue;
            }
            applyGroundActions(itemEntity, rule, source + ":" + check.reason());
            detectedByRule.merge(rule.getId(), 1, Integer::sum);
            // Stops at the first matching rule, so each entity is counted and acted on at most
            // once per call.
            return true;
        }
        return false;
    }

    private void applyGroundActions(Item itemEntity, IllegalRule rule, String context) {
        for (RuleAction action : rule.getActions()) {
            // Actions that need a player (WARN, KICK, CLEAR_INVENTORY) fall to the default branch
            // and are ignored for ground items.
            switch (action) {
                case REMOVE -> itemEntity.remove();
                case LOG -> logGroundDetection(itemEntity, rule, context);
                case COMMAND -> executeGroundCommand(rule, itemEntity);
                default -> {
                }
            }
        }
        // Staff are alerted whatever actions ran, and without the per-player cooldown that
        // notifyStaff applies.
        notifyStaffGround(itemEntity, rule);
    }

    private void logGroundDetection(Item itemEntity, IllegalRule rule, String context) {
        if (!plugin.getConfigManager().getConfig().getBoolean("settings.log-to-console", true)) {
            return;
        }
        plugin.getLogger().warning("[IllegalItem] ground-item world=" + itemEntity.getWorld().getName()
                + " rule=" + rule.getId() + " context=" + context);
    }

    private void notifyStaffGround(Item itemEntity, IllegalRule rule) {
        if (!plugin.getConfigManager().getConfig().getBoolean("settings.notify-staff", true)) {
            return;
        }
        String msg = messages.format("notify-staff-ground",
                Map.of("world", itemEntity.getWorld().getName(), "rule", rule.getId()));
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("antiillegals.notify")) {
                online.sendMessage(msg);
            }
        }
    }

    private void executeGroundCommand(IllegalRule rule, Item itemEntity) {
        if (!plugin.getConfigManager().getConfig().getBoolean("enforcement.command-action.enabled", false)) return;
        String command = plugin.getConfigManager().getConfig().getString("enforcement.command-action.command", "");
        if (command.isBlank()) return;
        // With no player involved, %player% becomes the literal GROUND so the configured command
        // still parses.
        command = command.replace("%player%", "GROUND")
                .replace("%rule%", rule.getId())
                .replace("%world%", itemEntity.getWorld().getName());
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }

    /**
     * Scrubbing is chosen only when all four hold: the item is a shulker, the rule deep-scans, the
     * rule does not demand removing the whole box, and the match came from inside the box as shown
     * by the shulker-nested: reason prefix.
     */
    private boolean shouldScrubInsteadOfRemove(CheckResult result, IllegalRule rule, ItemStack item) {
        if (!IllegalItemService.isShulker(item.getType())) return false;
        if (!rule.isShulkerDeepScan()) return false;
        if (rule.isRemoveShulkerIfAnyIllegalInside()) return false;
        return result.reason().startsWith("shulker-nested:");
    }

    /**
     * Actions run in the rule's configured order, and the staff alert and counter update happen
     * once afterwards whatever the actions were.
     */
    private int handleViolation(Player player, Inventory inv, int slot, ItemStack item, IllegalRule rule, String context) {
        int removed = 0;

        for (RuleAction action : rule.getActions()) {
            switch (action) {
                case REMOVE -> {
                    inv.setItem(slot, null);
                    removed += item.getAmount();
                }
                case LOG -> logDetection(player, rule, context);
                case WARN -> player.sendMessage(messages.format("warn-player", Map.of("rule", rule.getId())));
                case KICK -> player.kickPlayer("Illegal items detected (" + rule.getId() + ")");
                case CLEAR_INVENTORY -> {
                    inv.clear();
                    // Ensures a clear counts as a removal; if REMOVE came first with 32 items, the
                    // 32 is kept, otherwise the result is 1.
                    removed = Math.max(removed, 1);
                }
                case COMMAND -> executeConfiguredCommand(player, rule);
            }
        }

        notifyStaff(player, rule);
        detectedByRule.merge(rule.getId(), 1, Integer::sum);
        return removed;
    }

    /**
     * Runs the configured command as the console with %player%, %rule% and %world% filled in;
     * nothing happens unless the feature is enabled and the command is non-blank.
     */
    private void executeConfiguredCommand(Player player, IllegalRule rule) {
        if (!plugin.getConfigManager().getConfig().getBoolean("enforcement.command-action.enabled", false)) return;
        String command = plugin.getConfigManager().getConfig().getString("enforcement.command-action.command", "");
        if (command.isBlank()) return;
        command = command.replace("%player%", player.getName())
                .replace("%rule%", rule.getId())
                .replace("%world%", player.getWorld().getName());
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }

    private void logDetection(Player player, IllegalRule rule, String context) {
        if (plugin.getConfigManager().getConfig().getBoolean("settings.log-to-console", true)) {
            plugin.getLogger().warning("[IllegalItem] player=" + player.getName() + " rule=" + rule.getId() + " context=" + context);
        }
    }

    private void notifyStaff(Player offender, IllegalRule rule) {
        if (!plugin.getConfigManager().getConfig().getBoolean("settings.notify-staff", true)) return;

        // The config value is in seconds; the default 5 becomes 5000 ms.
        long cooldownMillis = plugin.getConfigManager().getConfig().getLong("settings.alert-cooldown-seconds", 5) * 1000L;
        long now = System.currentTimeMillis();
        Long last = lastAlertTime.get(offender.getUniqueId());
        // The cooldown is per offender across all rules: with last = 1000 and now = 4000, 3000 <
        // 5000, so a second rule's alert is dropped.
        if (last != null && now - last < cooldownMillis) {
            return;
        }
        // The timestamp is stored before sending, so even if no staff member is online the next
        // alert waits out the cooldown.
        lastAlertTime.put(offender.getUniqueId(), now);

        String msg = messages.format("notify-staff", Map.of("player", offender.getName(), "rule", rule.getId()));
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("antiillegals.notify")) {
                online.sendMessage(msg);
            }
        }
    }

    /**
     * Bypass requires both the config switch (on by default) and the antiillegals.bypass
     * permission.
     */
    private boolean shouldBypass(Player player) {
        return plugin.getConfigManager().getConfig().getBoolean("settings.ignore-players-with-bypass-permission", true)
                && player.hasPermission("antiillegals.bypass");
    }

    /**
     * Matches by material name across every stack in getContents, skipping empty slots, and sums
     * their amounts.
     */
    private int countMaterial(Inventory inventory, String materialName) {
        int total = 0;
        for (ItemStack stack : inventory.getContents()) {
            if (stack == null) continue;
            if (stack.getType().name().equals(materialName)) {
                total += stack.getAmount();
            }
        }
        return total;
    }

    public Map<String, Integer> getDetectedByRuleSnapshot() {
        // Returns a copy, so callers see a fixed view and cannot change the live counters.
        return new HashMap<>(detectedByRule);
    }

    /**
     * Reports the removed count from a scan to the command sender through the scan-complete
     * message template.
     */
    public void sendScanMessage(CommandSender sender, String target, int removed) {
        sender.sendMessage(messages.format("scan-complete", Map.of(
                "target", target,
                "count", String.valueOf(removed)
        )));
    }
}
