// Stand-in for the Bukkit API (not served here): only what MineSchemPlugin calls.
package org.bukkit.inventory;

/** What a player has open: here only the top inventory, which gives the title. */
public class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top) {
        this.top = top;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public String getTitle() {
        return top.getTitle();
    }
}
