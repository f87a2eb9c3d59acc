/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/** An online player; what it is sent is printed as "[to name] ...". */
public class Player extends Entity implements HumanEntity, CommandSender {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory;
    private final Set<String> permissions;

    public Player(Server server, String name, Location location, PlayerInventory inventory, Set<String> permissions) {
        super(location);
        this.server = server;
        this.name = name;
        this.inventory = inventory;
        this.permissions = Set.copyOf(permissions);
    }

    public String getName() {
        return name;
    }

    /** The same for every join of the same name, as on a server in offline mode. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Sends the inventory to the client; there is none here. */
    public void updateInventory() {
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    public void kickPlayer(String reason) {
        server.print(name + " was kicked: " + reason);
        server.quit(this);
    }
}
