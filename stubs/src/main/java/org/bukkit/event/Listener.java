// Stand-in for the Bukkit API (not served here): only what MineSchemPlugin calls.
package org.bukkit.event;

public interface Listener {
}
