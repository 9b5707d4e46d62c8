// Stand-in for GalveDor-Core, the plugin that loads addons: it loads TpaAddon and plays console lines.
package de.galvedor.core;

import de.galvedor.api.AddonContext;
import de.galvedor.tpa.TpaAddon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public final class Core implements AddonContext, Plugin {
    private record Registered(Command command, String permission, CommandExecutor executor) {}
    private record Task(long due, long period, Runnable run) {}

    private final FileConfiguration config = new FileConfiguration();
    private final Set<String> grantedToAll = new HashSet<>();
    private final Map<String, Registered> commands = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = new CommandSender("console") {
        @Override
        public boolean hasPermission(String node) { return true; }
    };
    private long tick;

    /** A new server with the world "world", and TpaAddon enabled with config.yml under the optional overrides. */
    public Core(Path overrides) throws IOException {
        Bukkit.reset();
        Bukkit.getPluginManager().addPlugin(this);
        try (InputStream in = Core.class.getResourceAsStream("/config.yml")) { config.load(in); }
        if (overrides != null) try (InputStream in = Files.newInputStream(overrides)) { config.load(in); }
        Bukkit.worlds.put("world", new World("world", Material.GRASS_BLOCK, 64));
        TpaAddon addon = new TpaAddon();
        addon.setContext(this);
        addon.onEnable();
    }

    public static void main(String[] args) throws IOException {
        Core core = new Core(args.length > 0 ? Path.of(args[0]) : null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) core.line(line);
    }

    @Override public String getName() { return "GalveDor-Core"; }
    @Override public FileConfiguration config() { return config; }
    @Override public void registerListener(Listener listener) { Bukkit.getPluginManager().registerEvents(listener, this); }
    @Override public void runTimer(long delayTicks, long periodTicks, Runnable task) { tasks.add(new Task(tick + delayTicks, periodTicks, task)); }
    @Override public void runLater(long delayTicks, Runnable task) { runTimer(delayTicks, 0, task); }
    @Override public void runSync(Runnable task) { runTimer(1, 0, task); }

    @Override
    public void registerPermission(String node, boolean byDefault) {
        if (byDefault) grantedToAll.add(node);
    }

    @Override
    public void registerCommand(String name, String permission, CommandExecutor executor, String[] aliases) {
        Registered r = new Registered(new Command(name), permission, executor);
        commands.put(name, r);
        for (String alias : aliases) commands.put(alias, r);
    }

    /** Plays one console line; see the README for the words. */
    public void line(String line) {
        if (line.isBlank() || line.startsWith("#")) return;
        String[] w = line.split(" ", -1);
        try {
            switch (w[0]) {
                case "world" -> Bukkit.worlds.put(w[1], new World(w[1], Material.valueOf(w[2]), Integer.parseInt(w[3])));
                case "join" -> {
                    World world = Objects.requireNonNull(Bukkit.getWorld(w.length > 2 ? w[2] : "world"), "unknown world");
                    Player p = new Player(w[1], new Location(world, 0.5, world.getHighestBlockYAt(0, 0) + 1, 0.5, 0, 0));
                    p.permissions.addAll(grantedToAll);
                    Bukkit.players.put(p.getUniqueId(), p);
                }
                case "perm" -> player(w[1]).permissions.addAll(Arrays.asList(w).subList(2, w.length));
                case "tab" -> command(sender(w[1]), w[2], Arrays.copyOfRange(w, 3, w.length), true);
                case "move" -> {
                    Player p = player(w[1]);
                    Location from = p.getLocation();
                    Location to = new Location(from.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                            Double.parseDouble(w[4]), from.getYaw(), from.getPitch());
                    Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(p, from, to));
                    // The player always ends at the typed point, whatever the listeners did with
                    // the event; on Paper, a cancelled move or a destination changed with setTo
                    // decides where the player ends.
                    p.setLocation(to);
                }
                case "die" -> Bukkit.getPluginManager().callEvent(new PlayerDeathEvent(player(w[1])));
                case "quit" -> {
                    Player p = player(w[1]);
                    Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(p));
                    Bukkit.players.remove(p.getUniqueId());
                }
                case "wait" -> {
                    for (long n = Math.round(Double.parseDouble(w[1]) * 20); n > 0; n--) {
                        Thread.sleep(50);
                        tick();
                    }
                }
                case "where" -> {
                    Player p = player(w[1]);
                    Location l = p.getLocation();
                    System.out.println(p.getName() + " " + l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ()
                            + (p.hasMetadata("awd.tpa.request") ? " request=" + p.getMetadata("awd.tpa.request").asString() : ""));
                }
                default -> {
                    if (w.length < 2 || !w[1].startsWith("/")) throw new IllegalArgumentException("unknown word " + w[0]);
                    command(sender(w[0]), w[1], Arrays.copyOfRange(w, 2, w.length), false);
                }
            }
        } catch (RuntimeException | InterruptedException e) {
            System.out.println("Cannot play \"" + line + "\": " + e.getMessage());
        }
    }

    private Player player(String name) {
        return Objects.requireNonNull(Bukkit.getPlayerExact(name), "unknown player " + name);
    }

    private CommandSender sender(String name) { return name.equals("console") ? console : player(name); }

    /** Runs the typed /command, or with tab prints its completions. */
    private void command(CommandSender s, String typed, String[] args, boolean tab) {
        String label = typed.substring(1);
        Registered r = commands.get(label);
        if (tab) System.out.println(r != null && r.executor() instanceof TabCompleter t
                ? t.onTabComplete(s, r.command(), label, args) : List.of());
        else if (r == null) s.sendMessage("Unknown command. Type \"/help\" for help.");
        else if (!s.hasPermission(r.permission())) s.sendMessage("You do not have permission to use /" + label + ".");
        else r.executor().onCommand(s, r.command(), label, args);
    }

    /** One server tick: every task due now runs, and a repeating one is due again a period later. */
    private void tick() {
        tick++;
        for (Task t : List.copyOf(tasks)) {
            if (t.due() != tick) continue;
            tasks.remove(t);
            if (t.period() > 0) tasks.add(new Task(tick + t.period(), t.period(), t.run()));
            t.run().run();
        }
    }
}
