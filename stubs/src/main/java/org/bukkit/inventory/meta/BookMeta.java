/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

public class BookMeta extends ItemMeta {

    BookMeta(Map<String, Object> data) {
        super(data);
    }

    public boolean hasTitle() {
        return getTitle() != null;
    }

    public String getTitle() {
        return getString("title", null);
    }

    public boolean hasAuthor() {
        return getAuthor() != null;
    }

    public String getAuthor() {
        return getString("author", null);
    }

    public boolean hasPages() {
        return !getPages().isEmpty();
    }

    public List<String> getPages() {
        return getStringList("pages");
    }
}
