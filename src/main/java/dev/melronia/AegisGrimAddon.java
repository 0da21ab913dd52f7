/*
 * Turns engine detections into alerts and automatic kicks or bans, keeps ban records on disk and
 * backs the /aegis command. A detection passes through confirmed into the shared ConfirmedHistory
 * and out to the console and opted-in staff. A later scheduler task then counts it in
 * NativeSession against the NativeConfig thresholds. Ban state is a Properties map saved to
 * players.properties and checked at pre-login. install must run before connectDonut, and shutdown
 * saves and clears the instance.
 */
package dev.melronia;

import java.io.*;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;

import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/** Review layer: detections, staff actions, bans, /aegis. */
final class AegisGrimAddon implements Listener {
    /**
     * connectDonut and shutdown reach the instance through this field; addon::confirmed throws
     * NullPointerException if install has not run.
     */
    private static AegisGrimAddon addon;
    /**
     * Empty until configureBranding runs; tell and screen put it before every message.
     */
    private static String prefix = "";
    private final AegisPlugin plugin;
    private final ConfirmedHistory history = new ConfirmedHistory();
    private final Set<UUID> alerts = new HashSet<>();
    // name.<uuid>, bans.<uuid> (count), ban.<uuid> ("<end millis> <reason>")
    private final Properties data = new Properties();
    private final Path store;
    /**
     * Epoch millis; 0 means no pause.
     */
    private long pausedUntil;
    private int pending;

    /**
     * A missing file leaves data empty; a read error aborts install with UncheckedIOException.
     */
    private AegisGrimAddon(AegisPlugin plugin) {
        this.plugin = plugin;
        store = plugin.getDataFolder().toPath().resolve("players.properties");
        if (Files.exists(store)) try (Reader in = Files.newBufferedReader(store)) { data.load(in); } catch (IOException error) { throw new UncheckedIOException(error); }
    }

    static void install(AegisPlugin plugin) {
        addon = new AegisGrimAddon(plugin);
        AegisAdminCommands commands = new AegisAdminCommands(addon);
        var command = plugin.getCommand("aegis");
        // tell returns true, so a refused sender gets no usage line.
        command.setExecutor((sender, cmd, label, args) -> AegisAdminCommands.admin(sender) ? commands.handle(sender, args) : tell(sender, "&cNo permission."));
        command.setTabCompleter(commands);
        Bukkit.getPluginManager().registerEvents(addon, plugin);
    }

    static void connectDonut(net.donutac.anticheat.DonutAntiCheat donut) { donut.setDetectionCallback(addon::confirmed); }

    /**
     * PresentationConfig.values must already be loaded, or get throws NullPointerException.
     */
    static void configureBranding() { prefix = color(PresentationConfig.values.get("prefix")); }

    /**
     * Saving here also persists the names that login records without saving.
     */
    static void shutdown() {
        if (addon == null) return;
        HandlerList.unregisterAll(addon);
        addon.plugin.getCommand("aegis").setExecutor(null);
        addon.plugin.getCommand("aegis").setTabCompleter(null);
        addon.save();
        addon = null;
    }

    static boolean tell(CommandSender sender, String text) {
        sender.sendMessage(prefix + color(text));
        return true;
    }

    static String color(Object text) { return ChatColor.translateAlternateColorCodes('&', "" + text); }

    private static String screen(String key, Object... values) { return prefix + color(String.format("" + PresentationConfig.values.get(key), values)); }

    private void save() {
        try (Writer out = Files.newBufferedWriter(store)) { data.store(out, null); } catch (IOException error) { throw new UncheckedIOException(error); }
    }

    /**
     * The history entry and the scheduled punishment check still go ahead during a pause; only the
     * alert is withheld.
     */
    private void confirmed(Player player, String[] detection) {
        history.add(player, detection[0], detection[1]);
        String alert = "&c" + player.getName() + " &7confirmed &c" + detection[0] + " &7" + detection[1];
        if (!reviewPaused(System.currentTimeMillis())) {
            tell(Bukkit.getConsoleSender(), alert);
            for (Player staff : Bukkit.getOnlinePlayers()) if (alerts.contains(staff.getUniqueId())) tell(staff, alert);
        }
        pending++;
        // The task checks the pause again when it runs; pending counts tasks that have not run
        // yet.
        Bukkit.getScheduler().runTask(plugin, () -> { pending--; review(player, "Confirmed " + detection[0]); });
    }

    /**
     * The ban test comes first. With kick-after 3 and ban-after 5, detections 1 and 2 do nothing,
     * 3 and 4 kick, and 5 bans and resets the count.
     */
    private void review(Player player, String reason) {
        UUID uuid = player.getUniqueId();
        if (reviewPaused(System.currentTimeMillis()) || !NativeSession.eligible(uuid)) return;
        int count = NativeSession.punishments.merge(uuid, 1, Integer::sum);
        if (count >= NativeConfig.banAfter) { ban(uuid, reason); NativeSession.punishments.remove(uuid); }
        else if (count >= NativeConfig.kickAfter) player.kickPlayer(screen("kick-screen", reason));
    }

    /**
     * Escalation steps are seconds, indexed by the offence count, and the last step repeats. With
     * [3600, 0], the first ban ends 3,600,000 ms from now; later ones end now, so activeBan treats
     * them as inactive. An empty list makes the index -1, and get throws.
     */
    void ban(UUID uuid, String reason) {
        int count = Integer.parseInt(data.getProperty("bans." + uuid, "0")) + 1;
        List<?> steps = NativeConfig.banEscalation;
        data.setProperty("bans." + uuid, "" + count);
        data.setProperty("ban." + uuid, System.currentTimeMillis() + ((Number) steps.get(Math.min(count, steps.size()) - 1)).longValue() * 1000 + " " + reason);
        save();
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) player.kickPlayer(banScreen(activeBan(uuid)));
    }

    /**
     * The offence count stays, so the next ban escalates further.
     */
    void unban(UUID uuid) { data.remove("ban." + uuid); save(); }

    void reset(UUID uuid) { data.remove("bans." + uuid); NativeSession.punishments.remove(uuid); save(); }

    /**
     * A missing entry defaults to end 0, which is never in the future. Expired entries stay in
     * data but read as inactive, and the limit-2 split keeps any spaces in the reason.
     */
    private String[] activeBan(UUID uuid) {
        String[] ban = data.getProperty("ban." + uuid, "0 ").split(" ", 2);
        return Long.parseLong(ban[0]) > System.currentTimeMillis() ? ban : null;
    }

    private static String banScreen(String[] ban) { return screen("ban-screen", Instant.ofEpochMilli(Long.parseLong(ban[0])), ban[1]); }

    /**
     * The name is stored even for banned players and reaches disk on the next save.
     */
    @EventHandler
    public void login(AsyncPlayerPreLoginEvent event) {
        data.setProperty("name." + event.getUniqueId(), event.getName());
        String[] ban = activeBan(event.getUniqueId());
        if (ban != null) event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, banScreen(ban));
    }

    /**
     * Text that is not a UUID is matched against stored names, ignoring case. If several UUIDs
     * share a name, the set's iteration order decides which one is returned.
     */
    UUID known(String name) {
        try {
            return UUID.fromString(name);
        } catch (IllegalArgumentException notUuid) {
            return ids("name.").filter(uuid -> data.getProperty("name." + uuid).equalsIgnoreCase(name)).findFirst().orElse(null);
        }
    }

    /**
     * The prefix "ban." cannot match "bans." keys, so the two kinds stay apart.
     */
    private java.util.stream.Stream<UUID> ids(String kind) {
        return data.stringPropertyNames().stream().filter(key -> key.startsWith(kind)).map(key -> UUID.fromString(key.substring(kind.length())));
    }

    /**
     * Gives, for example, "Cy <uuid> Banned=false Offences=0"; a UUID with no stored name shows as
     * ?.
     */
    String profile(UUID uuid) {
        String[] ban = activeBan(uuid);
        return data.getProperty("name." + uuid, "?") + " " + uuid + " Banned=" + (ban == null ? "false" : "until " +
                Instant.ofEpochMilli(Long.parseLong(ban[0])) + " (" + ban[1] + ")") + " Offences=" + data.getProperty("bans." + uuid, "0");
    }

    ConfirmedHistory history() { return history; }

    List<UUID> activeBans() { return ids("ban.").filter(uuid -> activeBan(uuid) != null).sorted().toList(); }

    void staffWarn(Player player, String reason) { tell(player, "&eWarning: " + reason); history.add(player, "warn", reason); }

    void staffKick(Player player, String reason) { player.kickPlayer(screen("kick-screen", reason)); history.add(player, "kick", reason); }

    boolean alerts(UUID player, boolean on) {
        if (on) alerts.add(player); else alerts.remove(player);
        return on;
    }

    void pause(long until) { pausedUntil = until; }

    /**
     * Also drops every session punishment count.
     */
    void resume() { pausedUntil = 0; NativeSession.punishments.clear(); }

    boolean reviewPaused(long now) { return now < pausedUntil; }

    int pendingReviews() { return pending; }

    int nativeTracked() { return NativeSession.punishments.size(); }

    File folder() { return plugin.getDataFolder(); }

    void vpnCommand(CommandSender sender, String[] args) throws IOException {
        if (plugin.vpn() == null) tell(sender, "VPN/proxy screening is unavailable.");
        else plugin.vpn().command(sender, args);
    }
}
