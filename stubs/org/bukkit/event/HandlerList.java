// Stand-in for Bukkit's HandlerList.
package org.bukkit.event;

import org.bukkit.Bukkit;

/**
 * Unlike Bukkit, where each event type owns a handler list, this stub has only static
 * unregisterAll calls.
 */
public final class HandlerList {
    public static void unregisterAll(Listener listener) { Bukkit.getServer().listeners.remove(listener); }
    public static void unregisterAll(org.bukkit.plugin.java.JavaPlugin plugin) { Bukkit.getServer().listeners.values().removeIf(plugin::equals); }
}
