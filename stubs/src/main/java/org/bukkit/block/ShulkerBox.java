/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class ShulkerBox extends BlockState {
    private final Inventory inventory = new Inventory(27);

    public Inventory getInventory() {
        return inventory;
    }
}
