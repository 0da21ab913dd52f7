// Stand-in for Bukkit's JavaPlugin, also its Plugin.
package org.bukkit.plugin.java;

import java.nio.file.*;
import org.bukkit.Bukkit;

public class JavaPlugin {
    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}
    /**
     * Every plugin shares the server's one folder here; Bukkit gives each plugin its own folder.
     */
    public java.io.File getDataFolder() { return Bukkit.getServer().folder; }
    public java.util.logging.Logger getLogger() { return Bukkit.getServer().logger; }
    public org.bukkit.Server getServer() { return Bukkit.getServer(); }
    public org.bukkit.command.Command getCommand(String name) { return Bukkit.getServer().commands.get(name); }
    public void saveResource(String name, boolean replace) {
        Path out = getDataFolder().toPath().resolve(name);
        try { if (replace || Files.notExists(out)) Files.copy(getClass().getResourceAsStream("/" + name), out, StandardCopyOption.REPLACE_EXISTING); }
        catch (java.io.IOException error) { throw new java.io.UncheckedIOException(error); }
    }
}
