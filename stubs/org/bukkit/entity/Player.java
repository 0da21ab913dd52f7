// Stand-in for a Bukkit player.
package org.bukkit.entity;

import org.bukkit.*;

public class Player extends org.bukkit.command.CommandSender {
    private final java.util.UUID id;

    public Player(String name, java.util.UUID id) { super(name, false); this.id = id; }
    public java.util.UUID getUniqueId() { return id; }
    /**
     * Always 0 here; Bukkit reports the measured ping.
     */
    public int getPing() { return 0; }
    public String getGameMode() { return "SURVIVAL"; }
    public Location getLocation() { return new Location(new World("world"), 0.5, 64, 0.5); }
    public void kickPlayer(String message) { if (Bukkit.getServer().players.remove(getName(), this)) Bukkit.getServer().print("kick " + getName(), message); }
}
