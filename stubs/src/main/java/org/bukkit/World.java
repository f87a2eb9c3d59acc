/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Item;

/** A world by name, holding the item entities on its ground. */
public class World {
    private final String name;
    private final List<Item> items = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A copy, so a caller may remove entities while it walks it. */
    public <T> Collection<T> getEntitiesByClass(Class<T> type) {
        return items.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** The live list of item entities, for the server. */
    public List<Item> getItems() {
        return items;
    }
}
