/*
 * Turns player and item events into scans by the enforcement service, each gated by a flag under
 * "checks." in the plugin config. The flag is read on every event, and every check defaults on
 * except ground-item spawn, which defaults off. All handlers run at MONITOR priority, after other
 * plugins have acted, and all except join skip events that were already cancelled. Most handlers
 * rescan the whole player, while opening an inventory scans the opened inventory and item spawns
 * pass the dropped entity.
 */
package com.alletro.antiillegals;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public final class ItemListener implements Listener {

    private final AntiIllegalsPlugin plugin;
    private final EnforcementService enforcementService;

    public ItemListener(AntiIllegalsPlugin plugin, EnforcementService enforcementService) {
        this.plugin = plugin;
        this.enforcementService = enforcementService;
    }

    /**
     * Join carries no ignoreCancelled setting, so it scans every joining player when enabled.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (!plugin.getConfig().getBoolean("checks.on-join", true)) return;
        enforcementService.scanPlayer(event.getPlayer(), "join");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!plugin.getConfig().getBoolean("checks.on-inventory-click", true)) return;
        // Clicks can come from non-player entities, which are ignored.
        if (event.getWhoClicked() instanceof Player player) {
            enforcementService.scanPlayer(player, "click");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!plugin.getConfig().getBoolean("checks.on-inventory-drag", true)) return;
        if (event.getWhoClicked() instanceof Player player) {
            enforcementService.scanPlayer(player, "drag");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!plugin.getConfig().getBoolean("checks.on-item-pickup", true)) return;
        if (event.getEntity() instanceof Player player) {
            enforcementService.scanPlayer(player, "pickup");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!plugin.getConfig().getBoolean("checks.on-inventory-open", true)) return;
        if (event.getPlayer() instanceof Player player) {
            // Scans the opened container, not the player's own inventory.
            enforcementService.scanInventory(player, event.getInventory(), "open");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!plugin.getConfig().getBoolean("checks.on-crafting", true)) return;
        if (event.getWhoClicked() instanceof Player player) {
            enforcementService.scanPlayer(player, "craft");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGroundItemSpawn(ItemSpawnEvent event) {
        if (!plugin.getConfig().getBoolean("checks.on-ground-item-spawn", false)) return;
        // The "spawn" label is passed along with the entity, as the other handlers pass their
        // event name.
        enforcementService.handleGroundItem(event.getEntity(), "spawn");
    }
}
