// Stand-in for Bukkit's static entry point.
package org.bukkit;

import org.bukkit.entity.Player;

public final class Bukkit {
    static Server server;

    public static Server getServer() { return server; }
    /**
     * Both return the Server itself; Bukkit returns a separate PluginManager and BukkitScheduler.
     */
    public static Server getPluginManager() { return server; }
    public static Server getScheduler() { return server; }
    public static org.bukkit.command.CommandSender getConsoleSender() { return server.console; }
    public static java.util.Collection<Player> getOnlinePlayers() { return server.players.values(); }
    public static Player getPlayer(java.util.UUID id) { return server.players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null); }
}
