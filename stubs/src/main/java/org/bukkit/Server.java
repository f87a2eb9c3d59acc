/* Stand-in for the Bukkit API's Server and for the server program itself: it loads plugins, holds
 * players and worlds, and routes commands; no game runs. */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File root;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> online = new LinkedHashMap<>();
    /** Inventories by player name, kept while the player is offline. */
    private final Map<String, PlayerInventory> playerData = new HashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    /** The console has every permission. */
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            print(message);
        }
    };

    /** A server whose plugins/ folder is under root, printing to out. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** A copy, so a player may be kicked while a caller walks it. */
    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public Player getPlayerExact(String name) {
        return online.get(name);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** The world of that name, made on first use. */
    public World getWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public void print(String line) {
        out.println(line);
    }

    /** Loads every jar in plugins/. */
    public void loadPlugins() throws IOException, ReflectiveOperationException {
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            loadPlugin(jar);
        }
    }

    /** Reads plugin.yml from a plugin jar or classes folder, creates its main class and enables it. */
    public JavaPlugin loadPlugin(File jarOrFolder) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[]{jarOrFolder.toURI().toURL()}, getClass().getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IOException(jarOrFolder + " holds no plugin.yml");
        }
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        String name = description.getString("name", jarOrFolder.getName());
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main", ""), true, loader)
                .getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new HashMap<>();
        ConfigurationSection declared = description.getConfigurationSection("commands");
        for (String command : declared == null ? Set.<String>of() : declared.getKeys(false)) {
            own.put(command, new PluginCommand());
        }
        commands.putAll(own);
        plugin.init(this, name, new File(root, "plugins/" + name), own);
        print("[" + name + "] Enabling " + name + " v" + description.getString("version", "?"));
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** The player comes online at the world's spawn with its kept inventory; PlayerJoinEvent fires. */
    public void join(String name, String world, Set<String> permissions) {
        PlayerInventory inventory = playerData.computeIfAbsent(name, key -> new PlayerInventory());
        Player player = new Player(this, name, new Location(getWorld(world), 0, 64, 0), inventory, permissions);
        online.put(name, player);
        print(name + " joined " + world);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    public void quit(Player player) {
        online.remove(player.getName());
        print(player.getName() + " left");
    }

    /** A command line, with or without its leading '/', from that sender. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = words(commandLine, 0);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions for the last word of a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = words(commandLine, -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || words.length == 1) {
            return List.of();
        }
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The words of a command line without its leading '/'; a limit of -1 keeps a trailing empty word. */
    private static String[] words(String commandLine, int limit) {
        return (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ", limit);
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
        plugins.clear();
    }
}
