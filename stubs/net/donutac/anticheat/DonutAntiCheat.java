// Stand-in for the embedded Donut engine.
package net.donutac.anticheat;

import org.bukkit.entity.Player;

public class DonutAntiCheat extends org.bukkit.plugin.java.JavaPlugin {
    public static DonutAntiCheat running;
    private java.util.function.BiConsumer<Player, String[]> callback;

    public void setDetectionCallback(java.util.function.BiConsumer<Player, String[]> callback) { this.callback = callback; }
    @Override public void onEnable() { running = this; }
    @Override public void onDisable() { running = null; }
    public void report(Player player, String check, String detail) { callback.accept(player, new String[] {check, detail}); }
}
