// Stand-in for the Bukkit API (not served here): only what MineSchemPlugin calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
