// Stand-in for the Bukkit API (not served here): only what MineSchemPlugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.Inventory;

public interface HumanEntity {
    UUID getUniqueId();

    void openInventory(Inventory inventory);

    void closeInventory();
}
