// Stand-in for the Bukkit API (not served here): only what MineSchemPlugin calls.
package org.bukkit;

public enum Material {
    ARROW, BOOK, PAPER, RED_STAINED_GLASS_PANE
}
