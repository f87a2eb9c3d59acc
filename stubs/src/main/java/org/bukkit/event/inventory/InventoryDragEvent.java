/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryDragEvent extends InventoryInteractEvent {
    public InventoryDragEvent(HumanEntity whoClicked) {
        super(whoClicked);
    }
}
