/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryClickEvent extends InventoryInteractEvent {
    public InventoryClickEvent(HumanEntity whoClicked) {
        super(whoClicked);
    }
}
