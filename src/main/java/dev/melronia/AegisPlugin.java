/*
 * Extends the Grim loader plugin: it installs native config and migrates presentation settings
 * before the base load, then after the base enable starts the VPN gate, the Grim addon and a
 * DonutAntiCheat instance connected to that addon. A static instance is set at load and cleared at
 * disable, so other classes such as the command handler can reach reloadConnectionGuard. Disable
 * unregisters and closes the VPN gate, cancels the donut instance's tasks, shuts the addon down,
 * and then runs the base disable.
 */
package dev.melronia;

import ac.grim.grimac.platform.bukkit.GrimACBukkitLoaderPlugin;

import java.io.File;
import java.io.IOException;

import net.donutac.anticheat.DonutAntiCheat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.HandlerList;

public final class AegisPlugin extends GrimACBukkitLoaderPlugin {
    /**
     * Non-null from onLoad until the end of onDisable.
     */
    private static AegisPlugin instance;
    private DonutAntiCheat donut;
    /**
     * Null until the first reloadConnectionGuard succeeds, and reset to null on disable.
     */
    private VpnGate vpn;

    public static AegisPlugin instance() {
        return instance;
    }

    public DonutAntiCheat donut() {
        return donut;
    }

    VpnGate vpn() {
        return vpn;
    }

    @Override
    public void onLoad() {
        // Set first so instance() already works for anything reached during loading.
        instance = this;
        NativeConfig.install(this);
        try {
            PresentationConfig.migrate(getDataFolder().toPath());
        } catch (IOException error) {
            // A migration failure aborts loading instead of continuing with unmigrated settings.
            throw new IllegalStateException("Cannot migrate MelroNia presentation settings", error);
        }
        super.onLoad();
    }

    void reloadConnectionGuard() throws IOException {
        // The first call creates the gate and registers it as a listener; later calls, such as
        // /aegis reload, reload it in place, so it is never registered twice.
        if (vpn == null) {
            vpn = new VpnGate(this);
            Bukkit.getPluginManager().registerEvents(vpn, this);
        } else vpn.reload();
    }

    @Override
    public void onEnable() {
        super.onEnable();
        try {
            reloadConnectionGuard();
        } catch (IOException error) {
            // Enabling continues without screening; the gate stays null if its construction
            // failed.
            getLogger().warning("VPN/proxy screening unavailable; correct anti-vpn.yml and use /aegis reload.");
        }
        // The addon is installed before the donut instance is connected to it.
        AegisGrimAddon.install(this);
        donut = new DonutAntiCheat();
        donut.onEnable();
        AegisGrimAddon.connectDonut(donut);
        AegisGrimAddon.configureBranding();
        if (!new File(getDataFolder(), "aegis-logo.png").exists())
            saveResource("aegis-logo.png", false);
        getLogger().info("R16-VPNGUARD1: MelroNia detection and packet prevention active; engine commands disabled.");
        // Broadcasts every 12000 ticks, first after 12000, which is ten minutes at 20 TPS.
        getServer().getScheduler().runTaskTimer(this, () -> getServer().broadcastMessage(ChatColor.translateAlternateColorCodes('&', "&eMade by @example_dev")), 12000, 12000);
    }

    @Override
    public void onDisable() {
        // Clearing the field lets a later reloadConnectionGuard build a fresh gate.
        if (vpn != null) { HandlerList.unregisterAll(vpn); vpn.close(); vpn = null; }
        // Listeners and scheduler tasks owned by the donut instance are removed before its own
        // onDisable runs.
        if (donut != null) { HandlerList.unregisterAll(donut); getServer().getScheduler().cancelTasks(donut); donut.onDisable(); }
        AegisGrimAddon.shutdown();
        try {
            super.onDisable();
        } finally {
            instance = null;
        }
    }
}
