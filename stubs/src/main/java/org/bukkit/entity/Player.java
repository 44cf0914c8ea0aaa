// Stand-in for the Bukkit API (not served here): only what MineSchemPlugin calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {
}
