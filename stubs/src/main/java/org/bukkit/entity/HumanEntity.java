// Stand-in for the Bukkit API: a human who can click in inventories; Player extends it.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public abstract class HumanEntity implements CommandSender {
}
