// Stand-in for the Minecraft server, which is not rebuilt. It does the host's part for one plug-in:
// reads plugin.yml, creates and enables the main class, keeps the players and their permissions,
// dispatches commands, calls event handlers and runs scheduled tasks as ticks pass, all driven by
// the lines typed on standard input that shared/JOBS.md lists; stop, or the end of input, disables
// the plug-in.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Command> commands = new HashMap<>();
    // every player seen, and those online, by lower-case name
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, Player> online = new HashMap<>();
    private final List<Map.Entry<Long, Runnable>> tasks = new ArrayList<>();
    private long tick;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println("[console] " + ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    };

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        Bukkit.server = server;
        // the folder that a server keeps its plug-ins in
        new File("plugins").mkdir();
        JavaPlugin plugin = server.load();
        plugin.onEnable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                server.type(line.trim());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        plugin.onDisable();
    }

    /**
     * Reads plugin.yml and creates its main class in a class loader of its own, as a server loads a
     * plug-in's jar, so that every start begins with fresh static fields.
     */
    @SuppressWarnings("unchecked")
    private JavaPlugin load() throws Exception {
        URL description = Server.class.getClassLoader().getResource("plugin.yml");
        Map<String, Object> plugin;
        try (InputStream in = description.openStream()) {
            plugin = new Yaml().load(in);
        }
        ((Map<String, Map<String, Object>>) plugin.get("commands")).forEach((name, command) ->
                commands.put(name, new Command(name, String.valueOf(command.get("usage")))));
        String jar = description.toString();
        ClassLoader loader = new URLClassLoader(new URL[] {new URL(jar.substring(0, jar.length() - "plugin.yml".length()))},
                Server.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // the plug-in's own classes first, then the server's
                Class<?> loaded = findLoadedClass(name);
                try {
                    return loaded != null ? loaded : findClass(name);
                } catch (ClassNotFoundException e) {
                    return super.loadClass(name, resolve);
                }
            }
        };
        JavaPlugin main = (JavaPlugin) loader.loadClass((String) plugin.get("main")).getDeclaredConstructor().newInstance();
        main.init(this, (String) plugin.get("name"));
        return main;
    }

    private void type(String line) {
        String[] words = line.split(" +");
        if (line.startsWith("/")) {
            dispatch(console, line);
        } else if (words.length > 1 && words[1].startsWith("/")) {
            dispatch(player(words[0]), line.substring(words[0].length()).trim());
        } else if (words[0].equals("join")) {
            online.put(words[1].toLowerCase(), player(words[1]));
            pluginManager.callEvent(new PlayerJoinEvent(player(words[1])));
        } else if (words[0].equals("quit")) {
            online.remove(words[1].toLowerCase());
        } else if (words[0].equals("op")) {
            player(words[1]).setOp(true);
        } else if (words[0].equals("perm")) {
            player(words[1]).addPermission(words[2]);
        } else if (words[0].equals("hit")) {
            damage(player(words[1]), player(words[2]));
        } else if (words[0].equals("shoot")) {
            damage(new Projectile(player(words[1])), player(words[2]));
        } else if (words[0].equals("wait")) {
            for (long end = tick + Long.parseLong(words[1]); tick < end; ) {
                tick++;
                for (Map.Entry<Long, Runnable> task : new ArrayList<>(tasks)) {
                    if (task.getKey() <= tick) {
                        tasks.remove(task);
                        task.getValue().run();
                    }
                }
            }
        } else if (!line.isEmpty()) {
            System.out.println("Unknown line: " + line);
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" +");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command");
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private void damage(Object damager, Player victim) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, victim);
        pluginManager.callEvent(event);
        System.out.println(event.isCancelled() ? "Damage cancelled" : "Damage went through");
    }

    private Player player(String name) {
        return players.computeIfAbsent(name.toLowerCase(), key -> new Player(name));
    }

    /**
     * Matches the exact name, ignoring case. Bukkit's getPlayer(String) also matches an online
     * player whose name starts with the text.
     */
    Player getPlayer(String name) {
        return online.get(name.toLowerCase());
    }

    Player getPlayer(UUID id) {
        return online.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    /** Runs the task once, when that many ticks have passed. */
    public void schedule(Runnable task, long delay) {
        tasks.add(Map.entry(tick + delay, task));
    }
}
