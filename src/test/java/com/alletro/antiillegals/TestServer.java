package com.alletro.antiillegals;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import standin.Console;

/**
 * The stand-in server with this plugin loaded from target/classes as a server loads a jar, and its
 * console. A config given here is in the data folder before onEnable.
 */
final class TestServer {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final Server server;
    final AntiIllegalsPlugin plugin;
    final File dataFolder;
    final String startup;
    private final Console console;

    TestServer(Path root, String config) throws Exception {
        dataFolder = root.resolve("plugins/AntiIllegals").toFile();
        if (config != null) {
            write("config.yml", config);
        }
        server = new Server(root.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (AntiIllegalsPlugin) server.loadPlugin(new File("target/classes"));
        console = new Console(server);
        startup = run();
    }

    void write(String file, String text) throws IOException {
        dataFolder.mkdirs();
        Files.writeString(new File(dataFolder, file).toPath(), text);
    }

    /** Runs console lines and returns what they printed; a line the console could not run fails. */
    String run(String... lines) {
        for (String line : lines) {
            console.run(line);
        }
        String printed = output.toString(StandardCharsets.UTF_8);
        output.reset();
        assertFalse(printed.contains("Could not run"), printed);
        return printed;
    }
}
