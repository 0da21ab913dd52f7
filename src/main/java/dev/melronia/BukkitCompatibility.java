/*
 * Reads a player's ping and fetches the server's TPS array by reflection, giving null when no
 * getTPS method exists.
 */
package dev.melronia;

final class BukkitCompatibility {
    static int ping(org.bukkit.entity.Player player) { return player.getPing(); }

    static double[] tps() {
        try { return (double[]) org.bukkit.Bukkit.getServer().getClass().getMethod("getTPS").invoke(org.bukkit.Bukkit.getServer()); } catch (ReflectiveOperationException error) { return null; }
    }
}
