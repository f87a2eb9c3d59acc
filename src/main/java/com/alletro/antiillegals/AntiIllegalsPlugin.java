/*
 * Wires the plugin together on enable. It writes the default config and messages files, loads them
 * through ConfigManager and MessageService, then builds the item and enforcement services that use
 * them. It registers the command executor and the item listener, and schedules a repeating scan of
 * all online players. The scan uses a global region scheduler found by reflection when the server
 * has one, otherwise the standard Bukkit scheduler.
 */
package com.alletro.antiillegals;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class AntiIllegalsPlugin extends JavaPlugin {
    private ConfigManager configManager;
    private MessageService messageService;
    private IllegalItemService illegalItemService;
    private EnforcementService enforcementService;

    @Override
    public void onEnable() {
        // Both files are written out before any manager reads them; with replace false an existing
        // messages.yml is kept.
        saveDefaultConfig();
        saveResource("messages.yml", false);

        this.configManager = new ConfigManager(this);
        this.messageService = new MessageService(this);
        // reloadPlugin calls into both managers, so they must exist first. Running it before the
        // services are built means rules and messages are already loaded when the enforcement
        // service starts.
        reloadPlugin();

        this.illegalItemService = new IllegalItemService(configManager);
        this.enforcementService = new EnforcementService(this, illegalItemService, messageService);

        PluginCommand command = getCommand("antiillegal");
        // getCommand returns null when plugin.yml does not declare "antiillegal"; the plugin then
        // runs without the command.
        if (command != null) {
            AntiIllegalCommand executor = new AntiIllegalCommand(this, enforcementService, messageService);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        getServer().getPluginManager().registerEvents(new ItemListener(this, enforcementService), this);
        startPeriodicScans();
        getLogger().info("AntiIllegals enabled.");
    }

    @Override
    public void onDisable() {
        getLogger().info("AntiIllegals disabled.");
    }

    public void reloadPlugin() {
        configManager.reload();
        messageService.reload();
    }

    private void startPeriodicScans() {
        // Seconds are turned into ticks at 20 per second, with a floor of one second. For example,
        // 90 gives 1800 ticks, while 0 or a negative value gives 20.
        long periodTicks = Math.max(20L, getConfig().getLong("settings.scan-interval-seconds", 90L) * 20L);
        Runnable scanTask = () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                enforcementService.scanPlayer(player, "scheduled");
            }
        };

        // The first scan also waits one full period. If Bukkit has no getGlobalRegionScheduler
        // method, or the reflective call fails, the ReflectiveOperationException falls through to
        // the classic Bukkit timer. The runAtFixedRate signature expects a Consumer, so the
        // Runnable is wrapped and the task argument ignored.
        try {
            Method getGlobalRegionScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler");
            Object globalScheduler = getGlobalRegionScheduler.invoke(null);
            Method runAtFixedRate = globalScheduler.getClass().getMethod(
                    "runAtFixedRate",
                    Plugin.class,
                    Consumer.class,
                    long.class,
                    long.class
            );
            runAtFixedRate.invoke(globalScheduler, this, (Consumer<Object>) task -> scanTask.run(), periodTicks, periodTicks);
            getLogger().info("Using Folia global region scheduler.");
        } catch (ReflectiveOperationException ignored) {
            Bukkit.getScheduler().runTaskTimer(this, scanTask, periodTicks, periodTicks);
        }
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public EnforcementService getEnforcementService() {
        return enforcementService;
    }
}
