// Stand-in for the Bukkit API (not served here): only what MineSchemPlugin calls.
package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    /** The server's one main thread takes these tasks in turn. */
    public final BlockingQueue<Runnable> mainThread = new LinkedBlockingQueue<>();

    public void runTask(JavaPlugin plugin, Runnable task) {
        mainThread.add(task);
    }
}
