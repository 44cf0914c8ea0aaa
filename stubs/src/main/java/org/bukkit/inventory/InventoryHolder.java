// Stand-in for the Bukkit API (not served here): only what MineSchemPlugin calls.
package org.bukkit.inventory;

public interface InventoryHolder {
}
