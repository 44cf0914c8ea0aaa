// Stand-in for the Bukkit API (not served here): only what MineSchemPlugin calls.
package org.bukkit.command;

/** A command that a plug-in's plugin.yml declares. */
public final class PluginCommand extends Command {
    private CommandExecutor executor;

    public PluginCommand(String name) {
        super(name);
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }
}
