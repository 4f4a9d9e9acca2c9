// Stand-in for a Minecraft server's state as the Bukkit API shows it: who is online, the ban
// list, the scheduler, the listeners, and where what players are sent is printed.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PrintStream out;
    private final List<Player> onlinePlayers = new ArrayList<>();
    private final BanList nameBans = new BanList();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();

    public Server(PrintStream out) {
        this.out = out;
    }

    /** A copy, so a player who leaves while it is walked does not break the walk. */
    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(onlinePlayers);
    }

    /**
     * Any type gives the one name list here; Bukkit keeps separate name and IP lists.
     */
    public BanList getBanList(BanList.Type type) {
        return nameBans;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public int broadcastMessage(String message) {
        print("[broadcast] " + message);
        return onlinePlayers.size();
    }

    public void setOnline(Player player, boolean online) {
        onlinePlayers.remove(player);
        if (online) onlinePlayers.add(player);
    }

    /** Prints one line of what the server shows on its console. */
    public void print(String line) {
        out.println(line);
        out.flush();
    }
}
