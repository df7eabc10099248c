// Stand-in for the Minecraft server and its Bukkit API (no registry here serves it): only what the
// plugin calls, and a main that loads one plugin jar, ticks the scheduler and reads console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Bukkit {

    private static final Map<String, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Set<String> commands = new HashSet<>();
    private static final CommandSender console = new CommandSender("CONSOLE");
    private static BukkitScheduler scheduler = new BukkitScheduler();
    private static JavaPlugin plugin;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Bukkit.class.getClassLoader()),
                new File("plugins"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                String[] words = line.trim().split(" +");
                switch (words[0]) {
                    case "join" -> join(words[1]);
                    case "quit" -> players.remove(words[1]);
                    case "stop" -> {
                        stop();
                        System.exit(0);
                    }
                    default -> dispatchCommand(console, line.trim());
                }
            }
            scheduler.tick();
            Thread.sleep(50);
        }
    }

    /** Loads and enables the plugin whose plugin.yml the loader holds, on a fresh server. */
    public static void load(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name));
        players.clear();
        commands.clear();
        if (yml.get("commands") instanceof Map<?, ?> map) map.keySet().forEach(c -> commands.add(c.toString()));
        scheduler = new BukkitScheduler();
        plugin.onEnable();
    }

    /**
     * Only calls onDisable; Bukkit also cancels a disabled plugin's tasks, while this stub leaves
     * them scheduled.
     */
    public static void stop() {
        plugin.onDisable();
    }

    public static Player join(String name) {
        Player player = new Player(name);
        players.put(name, player);
        return player;
    }

    public static BukkitScheduler getScheduler() { return scheduler; }

    public static Collection<? extends Player> getOnlinePlayers() { return players.values(); }

    /**
     * Case-sensitive lookup here, whereas Bukkit's getPlayerExact ignores case.
     */
    public static Player getPlayerExact(String name) { return players.get(name); }

    public static CommandSender getConsoleSender() { return console; }

    public static boolean dispatchCommand(CommandSender sender, String line) {
        System.out.println(sender.getName() + " issued: " + line);
        String[] words = line.split(" +");
        // Only labels listed under commands in plugin.yml reach the one loaded plugin; unlike
        // Bukkit, aliases, plugin-prefixed labels and server commands such as give are unknown
        // here.
        if (!commands.contains(words[0].toLowerCase())) {
            sender.sendMessage("Unknown command: " + line);
            return false;
        }
        return plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public static void broadcastMessage(String message) {
        players.values().forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
    }
}
