/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;

/** A click, drag or craft by someone in an inventory view. */
public class InventoryInteractEvent {
    private final HumanEntity whoClicked;

    public InventoryInteractEvent(HumanEntity whoClicked) {
        this.whoClicked = whoClicked;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }
}
