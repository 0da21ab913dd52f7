// Stand-in for a Bukkit plugin command.
package org.bukkit.command;

public class Command {
    public interface Executor { boolean onCommand(CommandSender sender, Command command, String label, String[] args); }
    public final String usage;
    public Executor executor;
    public TabCompleter completer;

    public Command(String usage) { this.usage = usage; }
    /**
     * A null executor stays null here; Bukkit's PluginCommand falls back to the owning plugin.
     */
    public void setExecutor(Executor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
