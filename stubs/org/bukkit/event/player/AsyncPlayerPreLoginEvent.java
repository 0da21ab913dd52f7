// Stand-in for Bukkit's pre-login event.
package org.bukkit.event.player;

public record AsyncPlayerPreLoginEvent(String getName, java.net.InetAddress getAddress, java.util.UUID getUniqueId, String[] kick) {
    public enum Result { KICK_BANNED, KICK_OTHER }
    /**
     * The result is ignored here; Bukkit records it along with the message.
     */
    public void disallow(Result result, String message) { kick[0] = message; }
}
