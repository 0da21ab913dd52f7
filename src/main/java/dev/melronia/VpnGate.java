/*
 * Screens logins through a remote look-up whose URL template comes from anti-vpn.yml and refuses
 * addresses the service answers with "proxy". Names and IPs on the allowed list skip the look-up.
 * Answers are cached per IP until reload, close or clearcache. The vpn subcommands edit the same
 * map and list and write the whole map back to the file.
 */
package dev.melronia;

import java.io.IOException;
import java.net.URI;
import java.util.*;

import org.bukkit.command.CommandSender;
import org.bukkit.event.*;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/** VPN/proxy screening at login. */
final class VpnGate implements Listener {
    private final AegisPlugin plugin;
    private final java.nio.file.Path file;
    /**
     * Filled by the pre-login handler and read or cleared by commands, which can run on other
     * threads.
     */
    private final Map<String, Boolean> cache = new java.util.concurrent.ConcurrentHashMap<>();
    private Map<String, Object> config;
    private List<String> allowed;

    VpnGate(AegisPlugin plugin) throws IOException {
        this.plugin = plugin;
        file = plugin.getDataFolder().toPath().resolve("anti-vpn.yml");
        reload();
    }

    /**
     * The fields change only after the file parses, so a broken file keeps the old settings. Parse
     * and cast failures, a missing allowed list among them, surface as IOException. allowed is
     * copied into a mutable list and put back into the map, so saves write its edits.
     */
    void reload() throws IOException {
        try {
            Map<String, Object> loaded = NativeConfig.load(file);
            allowed = new ArrayList<>((List<String>) loaded.get("allowed"));
            loaded.put("allowed", allowed);
            config = loaded;
        } catch (RuntimeException error) {
            throw new IOException("Broken anti-vpn.yml: " + error, error);
        }
        cache.clear();
    }

    void close() { cache.clear(); }

    /**
     * Anything but a YAML true, a missing key included, counts as off.
     */
    private boolean enabled() { return Boolean.TRUE.equals(config.get("enabled")); }

    @EventHandler
    public void login(AsyncPlayerPreLoginEvent event) {
        String ip = event.getAddress().getHostAddress();
        // Names are lowercased before the check; IPs are compared as written.
        if (!enabled() || allowed.contains(event.getName().toLowerCase(Locale.ROOT)) || allowed.contains(ip)) return;
        try {
            if (proxy(ip)) event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, AegisGrimAddon.color(config.get("kick-message")));
        } catch (Exception error) {
            plugin.getLogger().warning("VPN/proxy look-up failed for " + ip + ": " + error);
        }
    }

    private boolean proxy(String ip) throws Exception {
        Boolean known = cache.get(ip);
        if (known != null) return known;
        var connection = URI.create(("" + config.get("api-url")).replace("{ip}", ip)).toURL().openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // The answer counts as proxy only when the trimmed body is exactly "proxy"; connect and
        // read each time out after 5 s.
        try (var in = connection.getInputStream()) { cache.put(ip, known = new String(in.readAllBytes()).trim().equals("proxy")); }
        return known;
    }

    void command(CommandSender sender, String[] args) throws IOException {
        String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "", value = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : null;
        String reply = "Usage: /aegis vpn <status|on|off|check <ip>|allow <name|ip>|unallow <name|ip>|clearcache>";
        // check, allow and unallow without a value switch on the empty string, which no case
        // matches, so the usage reply stands.
        switch (value == null && List.of("check", "allow", "unallow").contains(sub) ? "" : sub) {
            case "status" -> reply = "VPN/proxy screening " + (enabled() ? "on" : "off") + "; cached answers=" + cache.size() + "; allowed entries=" + allowed.size();
            case "check" -> {
                try { reply = value + (proxy(value) ? " is a VPN/proxy." : " is not a VPN/proxy."); } catch (Exception error) { reply = "Look-up failed: " + error; }
            }
            case "on", "off", "allow", "unallow" -> {
                // Removing first keeps allow from adding a duplicate.
                if (sub.startsWith("o")) config.put("enabled", sub.equals("on"));
                else allowed.remove(value);
                if (sub.equals("allow")) allowed.add(value);
                java.nio.file.Files.writeString(file, new org.yaml.snakeyaml.Yaml().dump(config));
                reply = String.join(" ", args) + ": saved.";
            }
            case "clearcache" -> { reply = "Dropped " + cache.size() + " cached answers."; cache.clear(); }
        }
        AegisGrimAddon.tell(sender, reply);
    }
}
