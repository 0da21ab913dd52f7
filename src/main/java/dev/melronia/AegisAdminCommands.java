/*
 * Parses /aegis subcommand arguments and sends each one to the addon owner, the session state in
 * NativeSession, the confirmed-history store or the plugin instance, then reports back through one
 * prefixed chat format. Argument problems are thrown as IllegalArgumentException by the small
 * parsing helpers and caught once in handle, so the exception message becomes the reply.
 * IOException from export and reload is caught the same way. Tab completion uses the same admin
 * permission check and offers subcommand names, fixed option words or online player names,
 * filtered by the typed prefix.
 */
package dev.melronia;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Review and operating commands for /aegis. */
final class AegisAdminCommands implements TabCompleter {
    /**
     * Printed by help and offered as first-argument completions; listing a name here does not
     * route it, because handle returns false for any name without a case in its switch.
     */
    static final List<String> COMMANDS = List.of("help","status","engine","player","baninfo","history","listbans",
            "ban","unban","reset","ipcheck","warn","kick","alerts","exempt","exemptions","pause","resume",
            "health","stats","export","clearhistory","webhook","reload","unbanip","vpn");
    /**
     * Supplies player lookup, profiles, history, bans and every sanction action used below.
     */
    private final AegisGrimAddon owner;
    AegisAdminCommands(AegisGrimAddon owner) { this.owner = owner; }

    /**
     * Every reply gets the same prefix, and & color codes are translated in the whole string, so
     * any & codes inside the text are translated too.
     */
    private void say(CommandSender sender, String text) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6&lMelroNia &8» &f" + text));
    }

    /**
     * Resolution goes entirely through owner.known; a null result becomes the user-facing error
     * message.
     */
    private UUID target(String name) {
        UUID uuid = owner.known(name);
        if (uuid == null)
            throw new IllegalArgumentException("Unknown player. Use a known name or UUID.");
        return uuid;
    }

    /**
     * Parses a bounded positive integer and also serves as the history row count (max 50) and the
     * listbans page (max 100000). Non-numeric input, zero, negatives and values over max all fall
     * through to the same message, e.g. "0" with max 50 gives "Seconds must be between 1 and 50."
     */
    private static long seconds(String text, int max) {
        try {
            long value = Long.parseLong(text);
            if (value >= 1 && value <= max)
                return value;
        } catch (NumberFormatException ignored) {
        }
        throw new IllegalArgumentException("Seconds must be between 1 and " + max + ".");
    }

    /**
     * An unknown name fails in target before the online check, so the two errors stay distinct.
     */
    private Player online(String name) {
        Player player = Bukkit.getPlayer(target(name));
        if (player == null)
            throw new IllegalArgumentException("That player is offline.");
        return player;
    }

    /**
     * Joins everything from the third argument on, e.g. "warn Bob fly hack" gives "fly hack", and
     * strips control characters and the section sign so a reason cannot carry formatting codes or
     * line breaks; kick also gets the "Staff warning" default.
     */
    private static String reason(String[] args) {
        return args.length < 3 ? "Staff warning" : String.join(" ",
                java.util.Arrays.copyOfRange(args, 2, args.length)).replaceAll("[\\p{Cntrl}§]", "");
    }

    /**
     * Returns false only for an unrecognized subcommand; every handled one returns true, including
     * those that failed with a reported error.
     */
    boolean handle(CommandSender sender, String[] args) {
        // No arguments means help; Locale.ROOT keeps lower-casing independent of the server
        // locale, such as Turkish dotted and dotless i.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        try {
            switch (sub) {
                // The full argument array is passed on, so the VPN handler sees "vpn" at index 0.
                case "vpn" -> owner.vpnCommand(sender, args);
                case "help" -> {
                    say(sender, "Commands: " + String.join(", ", COMMANDS));
                    say(sender, "Player tools: /aegis player|baninfo <player>, history <player> [1..50], listbans [page]");
                    say(sender, "Staff actions: warn|kick <player> [reason], exempt <player> <seconds|off>, pause [seconds], resume");
                    say(sender, "Monitoring: alerts <on|off>, health, stats, export [player], clearhistory <player>");
                    say(sender, "Connections: /aegis vpn <status|on|off|check|allow|unallow|clearcache>");
                }
                case "player", "baninfo" -> {
                    if (args.length < 2)
                        throw new IllegalArgumentException("Usage: /aegis " + sub + " <player|uuid>");
                    UUID uuid = target(args[1]);
                    say(sender, owner.profile(uuid));
                    // Both names print the stored profile; only "player" adds live state, and only
                    // when the player is online.
                    if (sub.equals("player")) {
                        Player player = Bukkit.getPlayer(uuid);
                        if (player != null) {
                            say(sender, "Online=true Ping=" + BukkitCompatibility.ping(player) + "ms Mode=" +
                                    player.getGameMode() + " Eligible=" + NativeSession.eligible(uuid));
                            org.bukkit.Location location = player.getLocation();
                            // The location and its world are checked for null before printing
                            // coordinates at two decimals.
                            if (location != null && location.getWorld() != null)
                                say(sender, "World=" + location.getWorld().getName() + " Position=" + String.format(Locale.ROOT,
                                        "%.2f, %.2f, %.2f", location.getX(), location.getY(), location.getZ()));
                        } else say(sender, "Online=false");
                    }
                }
                case "history" -> {
                    if (args.length < 2)
                        throw new IllegalArgumentException("Usage: /aegis history <player|uuid> [1..50]");
                    // Shows 10 rows by default, or an explicit count from 1 to 50 parsed by
                    // seconds.
                    List<ConfirmedHistory.Entry> rows = owner.history().latest(target(args[1]),
                            args.length > 2 ? (int) seconds(args[2], 50) : 10);
                    if (rows.isEmpty()) say(sender, "No confirmed events recorded.");
                    for (ConfirmedHistory.Entry row : rows)
                        say(sender, java.time.Instant.ofEpochMilli(row.time()) + " " + row.type() + " " + row.reason());
                }
                case "listbans" -> {
                    int page = args.length > 1 ? (int) seconds(args[1], 100000) : 1;
                    List<UUID> bans = owner.activeBans();
                    // Pages hold 10 entries, so page 3 starts at index 20 and shows entries 20 to
                    // 29; a start at or beyond the list size reports an empty page and returns
                    // early.
                    int from = (page - 1) * 10;
                    if (from >= bans.size()) { say(sender, "No active UUID bans on this page."); return true; }
                    say(sender, "Active UUID bans: " + bans.size() + "; page " + page);
                    for (UUID uuid : bans.subList(from, Math.min(from + 10, bans.size())))
                        say(sender, owner.profile(uuid));
                }
                case "ban", "unban", "reset" -> {
                    if (args.length < 2)
                        throw new IllegalArgumentException("Usage: /aegis " + sub + " <player|uuid>" + (sub.equals("ban") ? " [reason]" : ""));
                    UUID uuid = target(args[1]);
                    // Without a reason argument the ban is recorded as "Staff ban"; otherwise the
                    // sanitized reason is used.
                    if (sub.equals("ban")) owner.ban(uuid, args.length < 3 ? "Staff ban" : reason(args));
                    else if (sub.equals("unban")) owner.unban(uuid);
                    else owner.reset(uuid);
                    say(sender, owner.profile(uuid));
                }
                case "reload" -> {
                    // Reload order is config install, presentation migration (which can throw
                    // IOException, handled by the catch below), branding, then the connection
                    // guard, which is created on first use or reloaded in place.
                    NativeConfig.install(AegisPlugin.instance());
                    PresentationConfig.migrate(owner.folder().toPath());
                    AegisGrimAddon.configureBranding();
                    AegisPlugin.instance().reloadConnectionGuard();
                    say(sender, "Configuration reloaded.");
                }
                case "warn", "kick" -> {
                    if (args.length < 2)
                        throw new IllegalArgumentException("Usage: /aegis " + sub + " <online-player> [reason]");
                    Player player = online(args[1]);
                    if (sub.equals("warn")) owner.staffWarn(player, reason(args));
                    else owner.staffKick(player, reason(args));
                    say(sender, "Staff " + sub + " applied to " + player.getName() + ".");
                }
                case "alerts" -> {
                    // Only players can toggle alerts; the pattern variable supplies the UUID used
                    // below.
                    if (!(sender instanceof Player player))
                        throw new IllegalArgumentException("Console already receives confirmed detections.");
                    if (args.length < 2 || !List.of("on", "off").contains(args[1].toLowerCase(Locale.ROOT)))
                        throw new IllegalArgumentException("Usage: /aegis alerts <on|off>");
                    // Prints the state that owner.alerts returns, not the requested one.
                    say(sender, "Confirmed alerts " + (owner.alerts(player.getUniqueId(),
                            args[1].equalsIgnoreCase("on")) ? "on" : "off") + ".");
                }
                case "exempt" -> {
                    if (args.length < 3)
                        throw new IllegalArgumentException("Usage: /aegis exempt <player|uuid> <seconds|off>");
                    UUID uuid = target(args[1]);
                    // "off" stores expiry 0, which the message reports as removal; otherwise the
                    // expiry is now plus up to 86400 seconds in milliseconds, e.g. 120 gives now +
                    // 120000.
                    long expiry = args[2].equalsIgnoreCase("off") ? 0 : System.currentTimeMillis() +
                            seconds(args[2], 86_400) * 1_000;
                    NativeSession.manualExempt(uuid, expiry);
                    say(sender, "Manual sanction exemption " + (expiry == 0 ? "removed" : "set until " +
                            java.time.Instant.ofEpochMilli(expiry)) + ". Native detector compensation remains active.");
                }
                case "exemptions" -> {
                    java.util.Map<UUID, Long> values = NativeSession.manualExemptions();
                    say(sender, "Active manual exemptions: " + values.size());
                    // Counts all exemptions but lists at most 20, sorted by UUID so the output is
                    // stable.
                    values.entrySet().stream().sorted(java.util.Map.Entry.comparingByKey()).limit(20)
                            .forEach(entry -> say(sender, entry.getKey() + " until " +
                                    java.time.Instant.ofEpochMilli(entry.getValue())));
                }
                case "pause" -> {
                    // Defaults to 60 seconds, allows at most 3600, and hands the owner an absolute
                    // deadline in epoch milliseconds.
                    long duration = args.length > 1 ? seconds(args[1], 3_600) : 60;
                    owner.pause(System.currentTimeMillis() + duration * 1_000);
                    say(sender, "Automatic alerts and sanctions paused for " + duration +
                            " seconds. Packet guards remain active.");
                }
                case "resume" -> { owner.resume(); say(sender, "Automatic sanctions resumed; native punishment counters cleared."); }
                case "health" -> {
                    // TPS can be unavailable (null); only the first sample is printed.
                    double[] tps = BukkitCompatibility.tps();
                    Runtime runtime = Runtime.getRuntime();
                    // Used heap is total minus free memory, divided by 1048576 to get MiB.
                    say(sender, "TPS=" + (tps == null ? "unknown" : String.format(Locale.ROOT, "%.2f", tps[0])) +
                            " Online=" + Bukkit.getOnlinePlayers().size() + " Whole-server heap=" +
                            (runtime.totalMemory() - runtime.freeMemory()) / 1_048_576 + " MiB; sanctionsPaused=" +
                            owner.reviewPaused(System.currentTimeMillis()));
                }
                case "stats" -> say(sender, "Retained confirmed events=" + owner.history().size() +
                        "/512; active UUID bans=" + owner.activeBans().size() +
                        "; pending actions=" + owner.pendingReviews() + "; Core tracked=" + owner.nativeTracked());
                case "clearhistory" -> {
                    if (args.length < 2)
                        throw new IllegalArgumentException("Usage: /aegis clearhistory <player|uuid>");
                    owner.history().clear(target(args[1]));
                    say(sender, "Confirmed-event history cleared. Ban escalation is unchanged.");
                }
                case "export" -> {
                    // With no player argument, null is passed to latest and the file name uses
                    // "recent".
                    UUID uuid = args.length > 1 ? target(args[1]) : null;
                    java.nio.file.Path folder = owner.folder().toPath().resolve("exports");
                    java.nio.file.Files.createDirectories(folder);
                    // The millisecond timestamp in the file name keeps repeated exports from
                    // sharing a name.
                    java.nio.file.Path out = folder.resolve("confirmed-" + (uuid == null ? "recent" : uuid) +
                            "-" + System.currentTimeMillis() + ".csv");
                    StringBuilder rows = new StringBuilder("time,uuid,name,event,reason\n");
                    for (ConfirmedHistory.Entry row : owner.history().latest(uuid, 50))
                        rows.append(cell(java.time.Instant.ofEpochMilli(row.time()).toString())).append(',')
                                .append(cell(row.player().toString())).append(',').append(cell(row.name())).append(',')
                                .append(cell(row.type())).append(',').append(cell(row.reason())).append('\n');
                    // Failures in writing or creating the directory arrive as IOException and are
                    // reported by the catch below.
                    java.nio.file.Files.writeString(out, rows, java.nio.charset.StandardCharsets.UTF_8);
                    say(sender, "Exported up to 50 recent confirmed events: exports/" + out.getFileName());
                }
                default -> { return false; }
            }
            return true;
        } catch (IllegalArgumentException error) {
            say(sender, error.getMessage());
            return true;
        } catch (java.io.IOException error) {
            say(sender, "Operation could not be completed: " + error.getMessage());
            return true;
        }
    }

    /** Quotes a CSV cell and defuses spreadsheet formula prefixes. */
    private static String cell(String text) {
        // A leading =, +, - or @ gets an apostrophe, so "=SUM(A1)" is written as "'=SUM(A1)";
        // quotes are then doubled and the whole value quoted, so a"b becomes "a""b".
        if (!text.isEmpty() && "=+-@".indexOf(text.charAt(0)) >= 0) text = "'" + text;
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    /**
     * Either permission node alone grants access.
     */
    static boolean admin(CommandSender sender) { return sender.hasPermission("melronia.admin") || sender.hasPermission("aegisgrim.admin"); }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!admin(sender))
            return List.of();
        List<String> values = new java.util.ArrayList<>();
        // At most one argument means the subcommand name itself is being completed.
        if (args.length <= 1) values.addAll(COMMANDS);
        else if (args.length == 2 && args[0].equalsIgnoreCase("vpn"))
            values.addAll(List.of("status", "on", "off", "check", "allow", "unallow", "clearcache"));
        else if (args.length == 2 && args[0].equalsIgnoreCase("alerts")) values.addAll(List.of("on", "off"));
        else if (args.length == 2 && List.of("player", "baninfo", "history", "ban", "unban", "reset", "ipcheck",
                "warn", "kick", "exempt", "export", "clearhistory").contains(args[0].toLowerCase(Locale.ROOT))) {
            java.util.Collection<? extends Player> online = Bukkit.getOnlinePlayers();
            // Player-name completions are offered only for subcommands that take a player as their
            // second argument.
            if (online != null) for (Player player : online) values.add(player.getName());
        }
        // Matching is case-insensitive on the last token, and results are sorted.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix)).sorted().toList();
    }
}
