// Stand-in for the Bukkit server, the plug-in's host: it loads the plug-in that plugin.yml on the class path
// names, keeps the online players and plays them from console lines (README). It does the host's part and no more.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File root;
    private final Map<String, World> worlds = new HashMap<String, World>();
    private final Map<UUID, Player> players = new LinkedHashMap<UUID, Player>();
    private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = message -> print("[console] " + ChatColor.stripColor(message));
    private List<String> output = new ArrayList<String>();

    /** A server whose plug-ins keep their data in root/plugins/NAME. */
    public Server(File root) {
        this.root = root;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.isBlank()) {
                    server.run(line).forEach(System.out::println);
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }

    /** Loads the plug-in that plugin.yml names, gives it its data folder and commands, and enables it. */
    @SuppressWarnings("unchecked")
    public void enable() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        for (String name : ((Map<String, Object>) description.get("commands")).keySet()) {
            commands.put(name, new PluginCommand());
        }
        plugin.init(this, new File(root, "plugins/" + description.get("name")));
        plugin.onEnable();
    }

    /**
     * Plays one console line and returns what it printed: join NAME WORLD X Y Z, NAME /command (typed by
     * that player), /command (typed at the console), hit ATTACKER TARGET DAMAGE, move NAME [WORLD] X Y Z,
     * wait TICKS, leave NAME.
     */
    public List<String> run(String line) {
        output = new ArrayList<String>();
        String typed = line.trim();
        String[] words = typed.split("\\s+");
        switch (words[0]) {
            case "join" -> {
                // Joining fires no event here; Bukkit fires a join event when a player logs in.
                Player player = new Player(this, words[1], at(worlds.computeIfAbsent(words[2], World::new), words, 3));
                players.put(player.getUniqueId(), player);
            }
            case "hit" -> {
                Player target = getPlayer(words[2]);
                double damage = Double.parseDouble(words[3]);
                if (pluginManager.callEvent(new EntityDamageByEntityEvent(getPlayer(words[1]), target, damage)).isCancelled()) {
                    print("hit cancelled");
                } else {
                    // Health just drops, floored at zero, and nothing follows; in Bukkit a player
                    // reaching zero health dies and a death event fires.
                    target.setHealth(Math.max(0, target.getHealth() - damage));
                    print(target.getName() + " health " + target.getHealth());
                }
            }
            case "move" -> {
                Player player = getPlayer(words[1]);
                // The move event is fired before the move and carries no destination, whereas
                // Bukkit's move event gives both the from and to locations.
                if (pluginManager.callEvent(new PlayerMoveEvent(player)).isCancelled()) {
                    print("move cancelled");
                } else {
                    player.teleport(words.length > 5 ? at(worlds.computeIfAbsent(words[2], World::new), words, 3) : at(player.getWorld(), words, 2));
                }
            }
            case "wait" -> scheduler.tick(Long.parseLong(words[1]));
            case "leave" -> {
                Player player = getPlayer(words[1]);
                pluginManager.callEvent(new PlayerQuitEvent(player));
                players.remove(player.getUniqueId());
            }
            default -> {
                if (typed.startsWith("/")) {
                    dispatch(console, typed.substring(1));
                } else {
                    Player player = getPlayer(words[0]);
                    String message = typed.substring(words[0].length()).trim();
                    if (pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, message)).isCancelled()) {
                        print("command cancelled");
                    } else {
                        dispatch(player, message.substring(1));
                    }
                }
            }
        }
        return output;
    }

    private static Location at(World world, String[] words, int from) {
        return new Location(world, Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
    }

    /** Runs a command line, without its slash, as the sender. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void print(String text) {
        output.add(text);
    }

    /**
     * Only an exact name, ignoring case, is found; Bukkit's getPlayer also falls back to an online
     * player whose name starts with the text.
     */
    public Player getPlayer(String name) {
        for (Player player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
