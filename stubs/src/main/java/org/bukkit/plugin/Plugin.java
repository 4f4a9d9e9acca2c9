// Stand-in for the Bukkit API: what the scheduler, keys and listeners know of a plug-in.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
