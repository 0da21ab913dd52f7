// Stand-in Bukkit server: plugin manager, scheduler, console, VPN look-up service; main() starts it.
package org.bukkit;

import java.io.*;
import java.util.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
    private record Task(JavaPlugin plugin, Runnable run, long[] due, long period) {}
    public PrintStream out;
    public File folder;
    public java.util.logging.Logger logger = new java.util.logging.Logger(null, null) { public void log(java.util.logging.LogRecord record) { print("" + record.getLevel(), record.getMessage()); } };
    public CommandSender console = new CommandSender("console", true);
    public Map<String, Player> players = new LinkedHashMap<>();
    public Map<String, Command> commands = new HashMap<>();
    public Map<Listener, JavaPlugin> listeners = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    public static void main(String[] args) throws Exception {
        run(new BufferedReader(new InputStreamReader(System.in)), System.out, new File("plugins/MelroNia"));
    }

    public static void run(BufferedReader in, PrintStream out, File folder) throws Exception {
        Server server = Bukkit.server = new Server();
        server.out = out;
        server.folder = folder;
        var proxies = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 8765), 0);
        proxies.createContext("/check/", exchange -> {
            String ip = exchange.getRequestURI().getPath().substring(7);
            byte[] body = (java.nio.file.Files.readAllLines(java.nio.file.Path.of("stubs/org/bukkit/proxy-ranges.txt")).stream().anyMatch(ip::startsWith) ? "proxy" : "direct").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxies.start();
        try {
            Map<String, Object> yml = new org.yaml.snakeyaml.Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
            ((Map<String, Map<String, String>>) yml.get("commands")).forEach((name, command) -> server.commands.put(name, new Command(command.get("usage"))));
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getConstructor().newInstance();
            plugin.onLoad();
            plugin.onEnable();
            for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
                String[] words = line.split(" +", line.startsWith("tab") ? -1 : 0);
                int at = words[0].equals("tab") ? 1 : 0;
                long ticks = 1;
                try {
                    switch (words[0]) {
                        case "join" -> server.join(words[1], words[2]);
                        case "op" -> server.player(words[1]).op = true;
                        case "quit" -> server.players.remove(words[1]);
                        case "flag" -> net.donutac.anticheat.DonutAntiCheat.running.report(server.player(words[1]), words[2], String.join(" ", Arrays.copyOfRange(words, 3, words.length)));
                        case "tick" -> ticks = words.length > 1 ? Long.parseLong(words[1]) : 1;
                        default -> {
                            CommandSender sender = server.sender(words[at]);
                            String label = words[at + 1], args[] = Arrays.copyOfRange(words, at + 2, words.length);
                            Command command = server.commands.get(label);
                            if (at > 0) server.print("tab", String.join(", ", command.completer.onTabComplete(sender, command, label, args)));
                            else if (!command.executor.onCommand(sender, command, label, args)) sender.sendMessage(command.usage.replace("<command>", label));
                        }
                    }
                } catch (Exception error) { server.print("error", "" + error); }
                while (ticks-- > 0) server.tick();
            }
            server.logger.info("Disabling " + yml.get("name"));
            plugin.onDisable();
            server.cancelTasks(plugin);
            HandlerList.unregisterAll(plugin);
        } finally { proxies.stop(0); }
    }

    public void print(String tag, String text) { out.println("[" + tag + "] " + text.replaceAll("§.", "")); }
    /**
     * Only prints; Bukkit's broadcastMessage also returns the recipient count.
     */
    public void broadcastMessage(String text) { print("broadcast", text); }
    /**
     * Returns this server, where Bukkit gives a separate BukkitScheduler.
     */
    public Server getScheduler() { return this; }
    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.put(listener, plugin); }
    public void runTask(JavaPlugin plugin, Runnable run) { runTaskTimer(plugin, run, 1, 0); }
    public void runTaskTimer(JavaPlugin plugin, Runnable run, long delay, long period) { tasks.add(new Task(plugin, run, new long[] {tick + delay}, period)); }
    public void cancelTasks(JavaPlugin plugin) { tasks.removeIf(task -> task.plugin == plugin); }

    private void tick() {
        tick++;
        for (Task task : List.copyOf(tasks)) if (task.due[0] <= tick) { if (task.period > 0) task.due[0] += task.period; else tasks.remove(task); task.run.run(); }
    }

    private Player player(String name) { return Objects.requireNonNull(players.get(name), "no online player " + name); }
    private CommandSender sender(String name) { return name.equals("console") ? console : player(name); }

    private void join(String name, String ip) throws Exception {
        var event = new org.bukkit.event.player.AsyncPlayerPreLoginEvent(name, java.net.InetAddress.getByName(ip), UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), new String[1]);
        // Handlers run synchronously on the command loop's thread; Bukkit fires this event on a
        // separate login thread.
        for (Listener listener : List.copyOf(listeners.keySet()))
            for (var method : listener.getClass().getMethods()) if (method.isAnnotationPresent(EventHandler.class)) { method.setAccessible(true); method.invoke(listener, event); }
        if (event.kick()[0] != null) print("kick " + name, event.kick()[0]); else players.put(name, new Player(name, event.getUniqueId()));
    }
}
