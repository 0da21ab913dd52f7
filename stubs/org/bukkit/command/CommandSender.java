// Stand-in for a Bukkit command sender; ops hold every permission.
package org.bukkit.command;

import org.bukkit.Bukkit;

public class CommandSender {
    private final String name;
    public boolean op;

    public CommandSender(String name, boolean op) { this.name = name; this.op = op; }
    public String getName() { return name; }
    /**
     * In Bukkit, unlike here, a permission that defaults to false is denied even to ops.
     */
    public boolean hasPermission(String permission) { return op; }
    public void sendMessage(String text) { Bukkit.getServer().print(name, text); }
}
