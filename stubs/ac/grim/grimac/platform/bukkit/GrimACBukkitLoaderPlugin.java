// Stand-in for the bundled engine's Bukkit loader.
package ac.grim.grimac.platform.bukkit;

public class GrimACBukkitLoaderPlugin extends org.bukkit.plugin.java.JavaPlugin {}
