// Stand-in for the Minecraft server that hosts the plug-in (not a game server: no world, no network).
// It loads plugins/*.jar by their plugin.yml, gives each plugins/<name>/ as its data folder and
// enables it. Then each line of standard input is typed by one online player ("/<command> <args>"),
// the console ("<command> <args>"), or clicks a slot of the player's open inventory
// ("click <slot>"); "stop" or the end of input disables the plug-ins. Messages are printed with
// their colour codes stripped.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private static final Runnable STOP = () -> { };

    /** Every line printed, in order. */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    public final Player player;
    private final PrintStream out;
    private final CommandSender console = this::print;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private InventoryView openView;
    private int awaited;

    public Server(String playerName, PrintStream out) {
        this.out = out;
        Bukkit.pluginManager = new PluginManager();
        Bukkit.scheduler = new BukkitScheduler();
        // The same name gives the same UUID at every start.
        UUID uuid = UUID.nameUUIDFromBytes(playerName.getBytes(StandardCharsets.UTF_8));
        player = new Player() {
            public UUID getUniqueId() {
                return uuid;
            }

            public void sendMessage(String message) {
                print(message);
            }

            public void openInventory(Inventory inventory) {
                openView = new InventoryView(inventory);
                print("== " + inventory.getTitle() + " ==");
                for (int slot = 0; slot < inventory.getSize(); slot++) {
                    ItemStack item = inventory.getItem(slot);
                    if (item == null) continue;
                    ItemMeta meta = item.getItemMeta();
                    print(slot + ": " + item.getType() + " " + meta.getDisplayName()
                            + (meta.getLore() == null ? "" : " " + meta.getLore()));
                }
            }

            public void closeInventory() {
                openView = null;
                print("== closed ==");
            }
        };
    }

    public void print(String line) {
        line = ChatColor.stripColor(line);
        printed.add(line);
        out.println(line);
    }

    /** Loads the plug-in whose plugin.yml the loader holds. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> declared = new HashMap<>();
        Object commandNames = description.get("commands");
        if (commandNames instanceof Map<?, ?> map) {
            for (Object command : map.keySet()) declared.put(command.toString().toLowerCase(), new PluginCommand(command.toString()));
        }
        commands.putAll(declared);

        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                print("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File("plugins", name), logger, declared);
        plugins.add(plugin);
        return plugin;
    }

    public void enable() {
        for (JavaPlugin plugin : plugins) plugin.onEnable();
    }

    public void disable() {
        // Only onDisable is called here; Bukkit also cancels the plug-in's scheduled tasks and
        // unregisters its listeners.
        for (JavaPlugin plugin : plugins) plugin.onDisable();
    }

    public InventoryView getOpenView() {
        return openView;
    }

    /** Runs one typed line: a player's "/command", a console command, or "click <slot>". */
    public void type(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("click") && words.length == 2) {
            click(Integer.parseInt(words[1]));
            return;
        }
        boolean byPlayer = words[0].startsWith("/");
        String label = byPlayer ? words[0].substring(1) : words[0];
        PluginCommand command = commands.get(label.toLowerCase());
        if (command == null || command.getExecutor() == null) {
            print("Unknown command: " + label);
            return;
        }
        // The executor's result is ignored here; Bukkit sends the command's plugin.yml usage text
        // when it returns false.
        command.getExecutor().onCommand(byPlayer ? player : console, command, label, Arrays.copyOfRange(words, 1, words.length));
    }

    public InventoryClickEvent click(int slot) {
        if (openView == null) {
            print("No inventory is open");
            return null;
        }
        InventoryClickEvent event = new InventoryClickEvent(player, openView, slot);
        // Nothing moves here whatever the handlers decide; in Bukkit an uncancelled click goes on
        // to move the item.
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /**
     * Runs the main thread's tasks until a line printed since the last match contains the text,
     * and returns that line.
     */
    public String await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            synchronized (printed) {
                for (int i = awaited; i < printed.size(); i++) {
                    if (printed.get(i).contains(text)) {
                        awaited = i + 1;
                        return printed.get(i);
                    }
                }
            }
            Runnable task = Bukkit.getScheduler().mainThread.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (task == null) throw new AssertionError("Nothing printed contains: " + text);
            task.run();
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(args.length > 0 ? args[0] : "Player", new PrintStream(System.out, true, StandardCharsets.UTF_8));
        File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        server.enable();

        BlockingQueue<Runnable> mainThread = Bukkit.getScheduler().mainThread;
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null && !line.trim().equals("stop"); ) {
                    String typed = line;
                    if (!typed.isBlank()) mainThread.add(() -> server.type(typed));
                }
            } catch (Exception e) {
                server.print("Input failed: " + e);
            }
            mainThread.add(STOP);
        });
        input.setDaemon(true);
        input.start();

        for (Runnable task; (task = mainThread.take()) != STOP; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                server.print("Error: " + e);
            }
        }
        server.disable();
    }
}
