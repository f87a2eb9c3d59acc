/* Stand-in for the Bukkit API, written for this plugin: only the members it and the stand-in server use. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A shulker box's meta: its contents are the "items" list, written back by setBlockState. */
public class BlockStateMeta extends ItemMeta {

    BlockStateMeta(Map<String, Object> data) {
        super(data);
    }

    /** A copy: changes to it stay only once they are set back. */
    @SuppressWarnings("unchecked")
    public BlockState getBlockState() {
        ShulkerBox box = new ShulkerBox();
        int slot = 0;
        if (get("items") instanceof List<?> items) {
            for (Object item : items) {
                if (item instanceof Map) box.getInventory().setItem(slot++, ItemStack.deserialize((Map<String, Object>) item));
            }
        }
        return box;
    }

    public void setBlockState(BlockState state) {
        List<Object> items = new ArrayList<>();
        Inventory inventory = ((ShulkerBox) state).getInventory();
        for (ItemStack item : inventory.getContents()) {
            if (item != null) items.add(item.serialize());
        }
        set("items", items);
    }

    @Override
    public void validate() {
        super.validate();
        getBlockState();
    }
}
