/*
 * Serves the /antiillegal admin command and its tab completion by handing each subcommand to the
 * enforcement service, config manager or message service. onCommand checks the admin permission,
 * lowercases the first argument and passes the whole argument array to a handler, which reads its
 * own operands from args[1] onward. Scans and ground purges report counts returned by the
 * enforcement service. Rule toggles change IllegalRule objects held in the config manager's shared
 * list rather than the config file. Usage lines for a missing or unknown subcommand are sent as
 * plain text, not through the message service.
 */
package com.alletro.antiillegals;

import com.alletro.antiillegals.model.IllegalRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class AntiIllegalCommand implements CommandExecutor, TabCompleter {
    private final AntiIllegalsPlugin plugin;
    private final EnforcementService enforcementService;
    private final MessageService messages;

    public AntiIllegalCommand(AntiIllegalsPlugin plugin, EnforcementService enforcementService, MessageService messages) {
        this.plugin = plugin;
        this.enforcementService = enforcementService;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("antiillegals.admin")) {
            sender.sendMessage(messages.get("no-permission"));
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage("/antiillegal reload");
            sender.sendMessage("/antiillegal scan <player|all>");
            sender.sendMessage("/antiillegal inspect <player>");
            sender.sendMessage("/antiillegal list");
            sender.sendMessage("/antiillegal toggle <rule> <true|false>");
            sender.sendMessage("/antiillegal purgeground [radius]");
            return true;
        }
        // Locale.ROOT keeps the match stable on any server locale, so "RELOAD" or "Scan" still
        // reach the right case.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                plugin.reloadPlugin();
                sender.sendMessage(messages.get("reloaded"));
            }
            case "scan" -> handleScan(sender, args);
            case "inspect" -> handleInspect(sender, args);
            case "list" -> handleList(sender);
            case "toggle" -> handleToggle(sender, args);
            case "purgeground" -> handlePurgeGround(sender, args);
            default -> sender.sendMessage("/antiillegal reload|scan|inspect|list|toggle|purgeground");
        }
        return true;
    }

    /**
     * With "all", the removal counts from each online player are summed and reported once. For
     * example, players with 2, 0 and 3 removals give a single "all" message with 5. The reason
     * strings "manual-all" and "manual-player" tell the enforcement service which path started the
     * scan.
     */
    private void handleScan(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("/antiillegal scan <player|all>");
            return;
        }
        if (args[1].equalsIgnoreCase("all")) {
            int total = 0;
            for (Player player : Bukkit.getOnlinePlayers()) {
                total += enforcementService.scanPlayer(player, "manual-all");
            }
            enforcementService.sendScanMessage(sender, "all", total);
            return;
        }
        // getPlayerExact only finds an online player by full name, so a name prefix or an offline
        // player ends in the not-found message.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(messages.get("player-not-found"));
            return;
        }
        int removed = enforcementService.scanPlayer(target, "manual-player");
        enforcementService.sendScanMessage(sender, target.getName(), removed);
    }

    private void handleInspect(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("/antiillegal inspect <player>");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(messages.get("player-not-found"));
            return;
        }
        // The header names the target, but the counts come from the enforcement service's
        // detected-by-rule snapshot, fetched through the plugin getter. That method takes no
        // player argument.
        sender.sendMessage(messages.format("inspect-header", Map.of("player", target.getName())));
        Map<String, Integer> stats = plugin.getEnforcementService().getDetectedByRuleSnapshot();
        for (Map.Entry<String, Integer> entry : stats.entrySet()) {
            sender.sendMessage(messages.format("inspect-entry",
                    Map.of("rule", entry.getKey(), "count", String.valueOf(entry.getValue()))));
        }
    }

    private void handleList(CommandSender sender) {
        List<IllegalRule> rules = plugin.getConfigManager().getRules();
        sender.sendMessage(messages.format("rule-list-header", Map.of("count", String.valueOf(rules.size()))));
        for (IllegalRule rule : rules) {
            sender.sendMessage(messages.format("rule-list-entry",
                    Map.of("rule", rule.getId(), "enabled", String.valueOf(rule.isEnabled()))));
        }
    }

    private void handleToggle(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("/antiillegal toggle <rule> <true|false>");
            return;
        }
        String ruleId = args[1];
        // parseBoolean yields true only for "true" in any case, so "yes", "1" or a typo sets the
        // rule to disabled.
        boolean enabled = Boolean.parseBoolean(args[2]);
        // Picks the first rule whose id matches ignoring case. That IllegalRule is the same
        // instance the config manager holds, so the change takes effect without a reload. A later
        // reload rebuilds the list from config and drops it.
        IllegalRule rule = plugin.getConfigManager().getRules().stream()
                .filter(r -> r.getId().equalsIgnoreCase(ruleId))
                .findFirst()
                .orElse(null);
        if (rule == null) {
            sender.sendMessage("Rule not found.");
            return;
        }
        rule.setEnabled(enabled);
        sender.sendMessage(messages.format("rule-toggle", Map.of("rule", rule.getId(), "enabled", String.valueOf(enabled))));
    }

    private void handlePurgeGround(CommandSender sender, String[] args) {
        if (!enforcementService.isGroundScanningEnabled()) {
            sender.sendMessage(messages.get("ground-scan-disabled"));
            return;
        }
        // Only a player has a location to purge around, so the console gets a refusal. The radius
        // defaults to settings.ground-item-cleanup-radius, or 64 when that key is missing. A
        // non-numeric argument is silently ignored, so "/antiillegal purgeground abc" uses the
        // default.
        if (sender instanceof Player player) {
            int radius = plugin.getConfig().getInt("settings.ground-item-cleanup-radius", 64);
            if (args.length >= 2) {
                try {
                    radius = Integer.parseInt(args[1]);
                } catch (NumberFormatException ignored) {
                }
            }
            int removed = enforcementService.purgeGroundItems(player, radius);
            sender.sendMessage(messages.format("purge-ground-complete", Map.of("count", String.valueOf(removed))));
            return;
        }
        sender.sendMessage("Only players can use this command.");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return List.of("reload", "scan", "inspect", "list", "toggle", "purgeground").stream()
                    .filter(v -> v.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("scan") || args[0].equalsIgnoreCase("inspect"))) {
            List<String> names = new ArrayList<>();
            names.add("all");
            for (Player player : Bukkit.getOnlinePlayers()) {
                names.add(player.getName());
            }
            return names.stream()
                    .filter(v -> v.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("toggle")) {
            // Rule ids are suggested in list order with no filtering by what has been typed so
            // far.
            return plugin.getConfigManager().getRules().stream().map(IllegalRule::getId).toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("toggle")) {
            return List.of("true", "false");
        }
        return List.of();
    }
}
