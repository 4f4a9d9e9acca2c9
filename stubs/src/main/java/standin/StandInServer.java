// Stand-in for a Minecraft server: it loads one plug-in jar from its plugin.yml, enables it with
// its data folder under plugins/, and does the host's part from console lines read from standard
// input. Time moves only on "tick N", so a run repeats.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.TradeSelectEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {
    private final Server server;
    private final JavaPlugin plugin;
    private final String version;
    /** Players by name, kept while they are offline, as a server keeps player data. */
    private final Map<String, Player> players = new HashMap<>();
    private final Map<Player, InventoryView> openViews = new HashMap<>();
    private final CommandSender console;

    /**
     * Reads plugin.yml through the loader, makes the main class and sets it up with the data
     * folder plugins/<name>/ under the given folder. Nothing is enabled yet.
     */
    public StandInServer(File workFolder, ClassLoader loader, PrintStream out) throws ReflectiveOperationException, IOException {
        server = new Server(out);
        Bukkit.setServer(server);
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("The plug-in has no plugin.yml");
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        version = String.valueOf(description.get("version"));
        Map<String, PluginCommand> commands = new HashMap<>();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                String command = String.valueOf(entry.getKey());
                Object usage = entry.getValue() instanceof Map<?, ?> details ? details.get("usage") : null;
                commands.put(command, new PluginCommand(usage != null ? usage.toString() : "/" + command));
            }
        }
        plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(new File(workFolder, "plugins"), name), logger(name), commands);
        console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                server.print(message);
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }
        };
    }

    /** The plug-in's log lines go to the console as "[LEVEL] [name] message". */
    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                if (record.getThrown() != null) server.print("    " + record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public void enable() {
        server.print("Enabling " + plugin.getName() + " v" + version);
        plugin.setEnabled(true);
    }

    /** Disables the plug-in, then drops its tasks and listeners. */
    public void disable() {
        server.print("Disabling " + plugin.getName() + " v" + version);
        plugin.setEnabled(false);
        server.getScheduler().cancelTasks();
        server.getPluginManager().clear();
    }

    /** Runs one console line; false once the line was "stop". A failing line is printed, not thrown. */
    public boolean console(String line) {
        String[] args = line.trim().split("\\s+");
        try {
            switch (args[0]) {
                case "stop" -> {
                    disable();
                    return false;
                }
                case "join" -> join(args[1]);
                case "op" -> {
                    player(args[1]).setOp(true);
                    server.print("Made " + args[1] + " a server operator");
                }
                case "give" -> give(player(args[1]), material(args[2]), Integer.parseInt(args[3]), args.length > 4 ? args[4] : null);
                case "dupe" -> dupe(player(args[1]), Integer.parseInt(args[2]), player(args.length > 3 ? args[3] : args[1]));
                case "pickup" -> pickup(player(args[1]), new ItemStack(material(args[2]), Integer.parseInt(args[3])));
                case "open" -> open(player(args[1]), line.trim().split("\\s+", 3)[2]);
                case "click" -> click(player(args[1]), Integer.parseInt(args[2]),
                        args.length > 4 ? new ItemStack(material(args[3]), Integer.parseInt(args[4])) : null);
                case "trade" -> {
                    server.print(args[1] + " selects a trade");
                    server.getPluginManager().callEvent(new TradeSelectEvent(player(args[1])));
                }
                case "as" -> dispatch(player(args[1]), Arrays.copyOfRange(args, 2, args.length));
                // A real server advances about twenty ticks a second by itself. Here the scheduler
                // only moves when this line asks it to, by exactly the number of ticks given.
                case "tick" -> server.getScheduler().tick(Long.parseLong(args[1]));
                case "inv" -> inv(player(args[1]));
                case "" -> { }
                default -> dispatch(console, args);
            }
        } catch (RuntimeException e) {
            server.print("[ERROR] '" + line + "' failed: " + e);
            ByteArrayOutputStream trace = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(trace, true, StandardCharsets.UTF_8));
            server.print(trace.toString(StandardCharsets.UTF_8).trim());
        }
        return true;
    }

    private Player player(String name) {
        return players.computeIfAbsent(name, n -> new Player(server, n));
    }

    private static Material material(String name) {
        return Material.valueOf(name.toUpperCase(Locale.ROOT));
    }

    private void join(String name) {
        BanList bans = server.getBanList(BanList.Type.NAME);
        if (bans.isBanned(name)) {
            server.print("[join refused] " + name + " is banned: " + bans.getReason(name));
            return;
        }
        Player player = player(name);
        server.setOnline(player, true);
        server.print(name + " joined (UUID " + player.getUniqueId() + ")");
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    /** Into the given slot, into the ender chest ("ender"), or into the first empty slot. */
    private void give(Player player, Material type, int amount, String where) {
        Inventory inventory = "ender".equals(where) ? player.getEnderChest() : player.getInventory();
        int slot = where == null || "ender".equals(where) ? inventory.firstEmpty() : Integer.parseInt(where);
        inventory.setItem(slot, new ItemStack(type, amount));
        server.print("Gave " + amount + " " + type + " to " + player.getName() + ("ender".equals(where) ? " (ender chest)" : " (slot " + slot + ")"));
    }

    /** A copy of the stack, hash and all, as a dupe glitch makes it. */
    private void dupe(Player from, int slot, Player to) {
        ItemStack original = from.getInventory().getItem(slot);
        if (original == null) {
            server.print(from.getName() + " has nothing in slot " + slot);
            return;
        }
        int target = to.getInventory().firstEmpty();
        to.getInventory().setItem(target, original.clone());
        server.print("Duped " + describe(original) + " into " + to.getName() + "'s slot " + target);
    }

    /** A pickup that no listener cancels puts the stack into the first empty slot. */
    private void pickup(Player player, ItemStack stack) {
        Item item = new Item(stack);
        PlayerPickupItemEvent event = new PlayerPickupItemEvent(player, item);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print(player.getName() + "'s pickup was cancelled; the item " + (item.isDead() ? "was removed" : "stays on the ground"));
            return;
        }
        // An uncancelled pickup here always puts the whole stack into the first empty slot and
        // never tops up a matching stack. A real server's pickup fills matching partial stacks
        // first.
        int slot = player.getInventory().firstEmpty();
        player.getInventory().setItem(slot, item.getItemStack());
        server.print(player.getName() + " picked up " + describe(item.getItemStack()) + " into slot " + slot);
    }

    /** A 27-slot menu with that title; "MERCHANT" opens a merchant view. */
    private void open(Player player, String title) {
        InventoryView view = title.equals("MERCHANT")
                ? new InventoryView("Merchant", new Inventory(3), InventoryType.MERCHANT)
                : new InventoryView(title, new Inventory(27), InventoryType.CHEST);
        openViews.put(player, view);
        server.print(player.getName() + " opened " + view.getTitle());
        server.getPluginManager().callEvent(new InventoryOpenEvent(view, player));
    }

    /** A click on a slot of the player's own inventory in the open view, with a stack on the cursor or none. */
    private void click(Player player, int slot, ItemStack cursor) {
        InventoryView view = openViews.computeIfAbsent(player, p -> new InventoryView("Crafting", new Inventory(5), InventoryType.CRAFTING));
        ItemStack current = slot >= 0 ? player.getInventory().getItem(slot) : null;
        InventoryClickEvent event = new InventoryClickEvent(view, player, slot, current, cursor);
        server.getPluginManager().callEvent(event);
        server.print(player.getName() + " clicked slot " + slot + (event.isCancelled() ? " (cancelled)" : "")
                + "; cursor: " + (event.getCursor() == null ? "empty" : describe(event.getCursor())));
    }

    private void dispatch(CommandSender sender, String[] words) {
        String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        // A command whose plug-in is disabled is answered here as an unknown command. Bukkit's
        // PluginCommand instead throws a CommandException when its owning plug-in is not enabled.
        PluginCommand command = plugin.isEnabled() ? plugin.getCommand(label) : null;
        if (command == null) {
            sender.sendMessage("Unknown command: " + label);
            return;
        }
        command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
    }

    /** Each stack of the inventory and ender chest with its persistent data, where the hash is. */
    private void inv(Player player) {
        Map<String, Inventory> inventories = new LinkedHashMap<>();
        inventories.put("slot", player.getInventory());
        inventories.put("ender", player.getEnderChest());
        boolean any = false;
        for (Map.Entry<String, Inventory> entry : inventories.entrySet()) {
            for (int i = 0; i < entry.getValue().getSize(); i++) {
                ItemStack item = entry.getValue().getItem(i);
                if (item == null || item.getType().isAir()) continue;
                server.print(player.getName() + " " + entry.getKey() + " " + i + ": " + describe(item));
                any = true;
            }
        }
        if (!any) server.print(player.getName() + " holds nothing");
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        Map<String, Object> data = meta == null ? Map.of() : meta.getPersistentDataContainer().toMap();
        return item.getType() + " x " + item.getAmount() + (data.isEmpty() ? "" : " " + data);
    }

    /** java -jar <server jar> <plug-in jar>: console lines from standard input until stop or its end. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar <server jar> <plug-in jar>");
            System.exit(2);
        }
        URLClassLoader loader = new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader());
        StandInServer standIn = new StandInServer(new File("."), loader, System.out);
        standIn.enable();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            System.out.println("> " + line);
            if (!standIn.console(line)) return;
        }
        standIn.disable();
    }
}
