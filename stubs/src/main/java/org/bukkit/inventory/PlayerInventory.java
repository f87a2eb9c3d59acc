/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.inventory;

/** The 36 slots of hot bar and storage. */
public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(36);
    }
}
