/* Stand-in server's console: run with `java -jar` in a folder that holds plugins/. It loads the
 * plugins, then reads lines from standard input until `stop` or the end of input. A line is a
 * command for the console, or one of the host verbs below that play a player's or the world's part. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.Yaml;

public final class Console {
    private final Server server;

    public Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.loadPlugins();
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            console.run(line);
        }
        server.stop();
    }

    /** Runs one line; one it can't read is reported and the console goes on. */
    public void run(String line) {
        try {
            handle(line.stripLeading());
        } catch (RuntimeException ex) {
            server.print("Could not run '" + line.trim() + "': " + ex.getMessage());
        }
    }

    private void handle(String line) {
        List<String> words = split(line);
        if (words.isEmpty()) {
            return;
        }
        switch (words.get(0)) {
            case "join" -> server.join(words.get(1), words.get(2), new HashSet<>(words.subList(3, words.size())));
            case "quit" -> server.quit(player(words.get(1)));
            case "give" -> addItem(player(words.get(1)).getInventory(), item(words.get(2)));
            case "as" -> server.dispatchCommand(player(words.get(1)), String.join(" ", words.subList(2, words.size())));
            case "click" -> server.getPluginManager().callEvent(new InventoryClickEvent(player(words.get(1))));
            case "drag" -> server.getPluginManager().callEvent(new InventoryDragEvent(player(words.get(1))));
            case "craft" -> server.getPluginManager().callEvent(new CraftItemEvent(player(words.get(1))));
            case "pickup" -> {
                Player player = player(words.get(1));
                ItemStack item = item(words.get(2));
                server.getPluginManager().callEvent(new EntityPickupItemEvent(player));
                // The stack goes into the inventory whatever the listeners did with the event,
                // whereas a Bukkit server skips a pickup whose event was cancelled.
                addItem(player.getInventory(), item);
            }
            case "open" -> {
                Inventory chest = new Inventory(27);
                for (int i = 2; i < words.size(); i++) {
                    chest.setItem(i - 2, item(words.get(i)));
                }
                server.getPluginManager().callEvent(new InventoryOpenEvent(player(words.get(1)), chest));
                printSlots("chest", chest);
            }
            case "drop" -> {
                World world = server.getWorld(words.get(1));
                Location location = new Location(world, Double.parseDouble(words.get(2)),
                        Double.parseDouble(words.get(3)), Double.parseDouble(words.get(4)));
                Item entity = new Item(location, item(words.get(5)));
                // The item is added to the world before ItemSpawnEvent is called, and the console
                // does not remove it afterwards, whereas a Bukkit server spawns no item when that
                // event is cancelled.
                world.getItems().add(entity);
                server.getPluginManager().callEvent(new ItemSpawnEvent(entity));
            }
            case "tick" -> server.getScheduler().tick(Long.parseLong(words.get(1)));
            case "inv" -> printSlots(words.get(1), player(words.get(1)).getInventory());
            case "ground" -> {
                List<Item> items = server.getWorld(words.get(1)).getItems();
                server.print(words.get(1) + ": " + items.size() + " item(s) on the ground");
                items.forEach(entity -> server.print("  at " + entity.getLocation() + ": " + entity.getItemStack()));
            }
            case "tab" -> server.print(String.join(", ", server.tabComplete(server.getConsoleSender(), line.substring(4))));
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " is online");
        }
        return player;
    }

    @SuppressWarnings("unchecked")
    private static ItemStack item(String yaml) {
        Object data = new Yaml().load(yaml);
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("not an item: " + yaml);
        }
        return ItemStack.deserialize((Map<String, Object>) data);
    }

    private static void addItem(Inventory inventory, ItemStack item) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, item);
                return;
            }
        }
        throw new IllegalArgumentException("the inventory is full");
    }

    private void printSlots(String owner, Inventory inventory) {
        List<String> lines = new ArrayList<>();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                lines.add("  slot " + slot + ": " + inventory.getItem(slot));
            }
        }
        server.print(owner + ": " + lines.size() + " stack(s)");
        lines.forEach(server::print);
    }

    /** Splits at spaces outside {...} and [...], so that an item in YAML flow style is one word. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        int depth = 0;
        for (char c : line.toCharArray()) {
            if (c == '{' || c == '[') depth++;
            if (c == '}' || c == ']') depth--;
            if (c == ' ' && depth == 0) {
                if (word.length() > 0) words.add(word.toString());
                word.setLength(0);
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0) words.add(word.toString());
        return words;
    }
}
