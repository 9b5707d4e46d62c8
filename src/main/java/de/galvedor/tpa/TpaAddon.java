/*
 * Adds player-to-player teleport requests, random surface teleports and a
 * return-to-previous-location command as an addon. Commands route through onCommand into request,
 * accept, deny, cancel, tpr and back. Every actual move goes through delayed, which parks the
 * player in waiting until a scheduled task fires or onMove cancels it. Pending requests live in
 * requests keyed by the target, and a repeating timer mirrors the valid ones onto players as
 * metadata. Event handlers fill back with teleport and death locations and clear all per-player
 * state when a player quits.
 */
package de.galvedor.tpa;

import de.galvedor.api.AddonContext;
import de.galvedor.api.AwdAddon;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * AWD.TPA – eine Anfrage-Schicht rund um Teleports:
 *  - /tpa, /tpahere, /tpaccept (/tpyes), /tpdeny (/tpno), /tpacancel: Spieler-zu-Spieler-Anfragen
 *  - /tpr (/rtp, /randomtp): Teleport an eine freie Oberfläche in zufälliger Entfernung vom konfigurierten Mittelpunkt
 *  - /back: zurück zum letzten Teleport-/Todes-Ort
 *
 * Offene Anfragen werden am Zielspieler als Metadata "awd.tpa.request" (Name des Anfragenden) gesetzt.
 */
public final class TpaAddon extends AwdAddon implements Listener, CommandExecutor, TabCompleter {

    /**
     * One pending request: the requester's UUID, whether the target should travel to the requester
     * (here), and the creation time in epoch milliseconds, which is checked against the configured
     * timeout.
     */
    private record Request(UUID from, boolean here, long created) {}

    /**
     * Keyed by the target's UUID, so each player holds at most one incoming request, and a newer
     * one replaces the old.
     */
    private final Map<UUID, Request> requests = new ConcurrentHashMap<>();
    /**
     * Players with a delayed teleport pending. The scheduled task teleports only while its own
     * entry is present, so removing or replacing it cancels.
     */
    private final Map<UUID, Location> waiting = new ConcurrentHashMap<>();
    /**
     * Last location for /back per player, filled by onTeleport and onDeath.
     */
    private final Map<UUID, Location> back = new ConcurrentHashMap<>();
    /**
     * Epoch-millisecond times of each player's last /tpa or /tpahere (lastReq) and last /tpr
     * (lastTpr), read by cooldown.
     */
    private final Map<UUID, Long> lastReq = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastTpr = new ConcurrentHashMap<>();
    private final Random random = new Random();

    @Override
    public void onEnable() {
        AddonContext c = ctx();
        String[] cmds = {"tpa", "tpahere", "tpaccept", "tpdeny", "tpacancel", "tpr", "back"};
        // Permissions are registered for every command, including ones the config later disables.
        for (String cmd : cmds) c.registerPermission("awd.tpa." + cmd, false);
        c.registerPermission("awd.tpa.bypassdelay", false); // umgeht die Wartezeit vor dem Teleport
        c.registerPermission("awd.tpa.bypasscooldown", false);
        c.registerPermission("awd.tpa.back.death", false); // nur damit wird der Todesort für /back gemerkt
        for (String cmd : cmds) {
            // A command switched off with commands.<name> set to false is never registered; a
            // missing key counts as enabled.
            if (!cfg().getBoolean("commands." + cmd, true)) continue;
            // Aliases are passed per command. onCommand dispatches on cmd.getName(), so an alias
            // reaches the same branch as the main name.
            if (cmd.equals("tpdeny")) c.registerCommand(cmd, "awd.tpa." + cmd, this, new String[]{"tpno"});
            else if (cmd.equals("tpaccept")) c.registerCommand(cmd, "awd.tpa." + cmd, this, new String[]{"tpyes"});
            else if (cmd.equals("tpr")) c.registerCommand(cmd, "awd.tpa." + cmd, this, new String[]{"rtp", "randomtp"});
            else c.registerCommand(cmd, "awd.tpa." + cmd, this, new String[0]);
        }
        c.registerListener(this);
        // Gültige Anfragen laufend als Metadata spiegeln, abgelaufene entfernen
        c.runTimer(40L, 20L, this::markRequests);
    }

    /** Setzt awd.tpa.request pro Zielspieler auf den Namen des Anfragenden, solange die Anfrage gilt. */
    private void markRequests() {
        // Metadata needs an owning plugin. Without GalveDor-Core loaded, the method returns and
        // no metadata is set or cleared.
        Plugin owner = Bukkit.getPluginManager().getPlugin("GalveDor-Core");
        if (owner == null) return;
        int timeout = cfg().getInt("request-timeout-seconds", 60);
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            Request r = requests.get(p.getUniqueId());
            // A request counts only while it is inside the timeout and the requester is online;
            // otherwise any stale metadata is removed. Expired entries stay in requests until take
            // removes them.
            Player from = (r != null && TpaLogic.valid(r.created(), now, timeout))
                    ? Bukkit.getPlayer(r.from()) : null;
            if (from != null) p.setMetadata("awd.tpa.request", new FixedMetadataValue(owner, from.getName()));
            else if (p.hasMetadata("awd.tpa.request")) p.removeMetadata("awd.tpa.request", owner);
        }
    }

    private org.bukkit.configuration.file.FileConfiguration cfg() { return ctx().config(); }

    /**
     * Missing or empty message keys send nothing. pairs alternate placeholder name and value, so
     * ("player", "Steve") turns {player} into Steve, and a trailing unpaired entry is ignored.
     * {prefix} is filled first, then & colour codes are translated.
     */
    private void say(CommandSender to, String key, String... pairs) {
        String msg = cfg().getString("messages." + key, "");
        if (msg.isEmpty()) return;
        msg = msg.replace("{prefix}", cfg().getString("messages.prefix", ""));
        for (int i = 0; i + 1 < pairs.length; i += 2) msg = msg.replace("{" + pairs[i] + "}", pairs[i + 1]);
        to.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
    }

    // ------------------------------------------------------------------
    // Verlassen, Bewegung, Teleport & Tod
    // ------------------------------------------------------------------

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Drops every trace of the leaving player, including requests they sent to others, so a
        // reconnect starts without cooldowns, a /back location or a pending teleport.
        UUID u = e.getPlayer().getUniqueId();
        waiting.remove(u);
        back.remove(u);
        requests.remove(u);
        lastReq.remove(u);
        lastTpr.remove(u);
        requests.values().removeIf(r -> r.from().equals(u));
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        // Only players with a pending delayed teleport are watched.
        if (waiting.get(e.getPlayer().getUniqueId()) == null) return;
        if (e.getTo() == null) return;
        // Compares block coordinates only. Turning the head or moving inside one block keeps the
        // teleport, while crossing into another block cancels it.
        if (e.getFrom().getBlockX() != e.getTo().getBlockX()
                || e.getFrom().getBlockY() != e.getTo().getBlockY()
                || e.getFrom().getBlockZ() != e.getTo().getBlockZ()) {
            waiting.remove(e.getPlayer().getUniqueId());
            say(e.getPlayer(), "moved");
        }
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent e) {
        if (!cfg().getBoolean("back.on-teleport", true) || e.getFrom() == null) return;
        var cause = e.getCause();
        // PLUGIN/COMMAND: unsere eigenen (und die anderer Plugins) Befehle, keine Portale/Enderperlen
        if (cause == PlayerTeleportEvent.TeleportCause.PLUGIN
                || cause == PlayerTeleportEvent.TeleportCause.COMMAND) {
            back.put(e.getPlayer().getUniqueId(), e.getFrom().clone());
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        if (!cfg().getBoolean("back.on-death", true)) return;
        // Overwrites any location stored by an earlier teleport, but only when back.on-death is
        // enabled and the player has the permission.
        if (!e.getEntity().hasPermission("awd.tpa.back.death")) return;
        back.put(e.getEntity().getUniqueId(), e.getEntity().getLocation().clone());
    }

    // ------------------------------------------------------------------
    // Befehle
    // ------------------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender s, Command cmd, String label, String[] args) {
        // Console and other non-player senders only get the only-players message. The method
        // always returns true, so Bukkit never prints a usage line.
        if (!(s instanceof Player p)) {
            say(s, "only-players");
            return true;
        }
        switch (cmd.getName()) {
            case "tpa" -> request(p, args, false);
            case "tpahere" -> request(p, args, true);
            case "tpaccept" -> accept(p);
            case "tpdeny" -> deny(p);
            case "tpacancel" -> cancel(p);
            case "tpr" -> tpr(p);
            case "back" -> back(p);
            default -> { }
        }
        return true;
    }

    /** true = Abklingzeit greift (und wurde gemeldet), false = weiter geht's. */
    private boolean cooldown(Player p, Map<UUID, Long> map, int seconds) {
        // Zero or negative durations and the bypass permission turn the check off. The remaining
        // time is rounded up to whole seconds: with a 10 s cooldown and the last use 2.5 s ago,
        // left is 7500 ms and the message says 8.
        if (seconds <= 0 || p.hasPermission("awd.tpa.bypasscooldown")) return false;
        long last = map.getOrDefault(p.getUniqueId(), 0L);
        long left = last + seconds * 1000L - System.currentTimeMillis();
        if (left > 0) {
            say(p, "cooldown", "seconds", String.valueOf((left + 999) / 1000));
            return true;
        }
        return false;
    }

    private void request(Player p, String[] args, boolean here) {
        if (args.length < 1) {
            say(p, "usage", "cmd", here ? "tpahere" : "tpa");
            return;
        }
        // Needs the exact player name; a partial name is rejected as not-found.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            say(p, "not-found");
            return;
        }
        if (target.equals(p)) {
            say(p, "self");
            return;
        }
        // The cooldown stamp is set before the request is stored, so every sent request restarts
        // the cooldown, even one that replaces an earlier request.
        if (cooldown(p, lastReq, cfg().getInt("cooldown-seconds", 10))) return;
        lastReq.put(p.getUniqueId(), System.currentTimeMillis());
        requests.put(target.getUniqueId(), new Request(p.getUniqueId(), here, System.currentTimeMillis()));
        String sec = String.valueOf(cfg().getInt("request-timeout-seconds", 60));
        say(p, "sent", "player", target.getName());
        // The target is shown the configured timeout; take and markRequests judge validity later.
        say(target, here ? "received-here" : "received-to", "player", p.getName(), "seconds", sec);
    }

    /** Entfernt die Anfrage an den Spieler und liefert sie, falls sie noch gültig ist. */
    private Request take(Player target) {
        // The request is removed even if it has expired, so an expired request is consumed and
        // reported as no-request.
        Request r = requests.remove(target.getUniqueId());
        if (r == null || !TpaLogic.valid(r.created(), System.currentTimeMillis(),
                cfg().getInt("request-timeout-seconds", 60))) {
            say(target, "no-request");
            return null;
        }
        return r;
    }

    private void accept(Player target) {
        Request r = take(target);
        if (r == null) return;
        Player from = Bukkit.getPlayer(r.from());
        if (from == null) { // der Anfragende ist inzwischen weg – die Anfrage ist damit verbraucht
            say(target, "offline");
            return;
        }
        say(target, "accepted");
        // Locations are read at acceptance time, so the traveller goes to where the other player
        // stands now, not where they stood when asking.
        if (r.here()) delayed(target, from.getLocation()); // tpahere: ich komme zu dir
        else delayed(from, target.getLocation());           // tpa: der Anfragende kommt zu mir
    }

    private void deny(Player target) {
        Request r = take(target);
        if (r == null) return;
        say(target, "denied");
        Player from = Bukkit.getPlayer(r.from());
        if (from != null) say(from, "denied-info", "player", target.getName());
    }

    private void cancel(Player p) {
        // Withdraws every request this player has sent, across all targets.
        boolean removed = requests.values().removeIf(r -> r.from().equals(p.getUniqueId()));
        say(p, removed ? "cancelled" : "no-request");
    }

    private void back(Player p) {
        // The stored location is read, not removed. It changes only when onTeleport or onDeath
        // store a new one.
        Location to = back.get(p.getUniqueId());
        if (to == null) {
            say(p, "back-none");
            return;
        }
        say(p, "back-ok");
        delayed(p, to);
    }

    // ------------------------------------------------------------------
    // /tpr
    // ------------------------------------------------------------------

    private void tpr(Player p) {
        // Uses its own cooldown map with a default of 300 seconds, separate from the request
        // cooldown.
        if (cooldown(p, lastTpr, cfg().getInt("tpr.cooldown-seconds", 300))) return;
        String wname = cfg().getString("tpr.world", "");
        // An empty or unknown tpr.world falls back to the player's current world.
        org.bukkit.World world = wname.isEmpty() ? p.getWorld() : Bukkit.getWorld(wname);
        if (world == null) world = p.getWorld();
        // The cooldown starts when the search begins, and tryTpr clears it again if no spot is
        // found.
        lastTpr.put(p.getUniqueId(), System.currentTimeMillis());
        say(p, "tpr-search");
        tryTpr(p, world, cfg().getInt("tpr.attempts", 10));
    }

    private void tryTpr(Player p, org.bukkit.World w, int attempts) {
        // Each bad spot retries with attempts - 1 from the sync callback, and at zero the search
        // ends. A player who has left is dropped without a message.
        if (attempts <= 0 || !p.isOnline()) {
            if (p.isOnline()) { // fehlgeschlagen: Abklingzeit nicht anrechnen
                lastTpr.remove(p.getUniqueId());
                say(p, "tpr-fail");
            }
            return;
        }
        int[] xz = TpaLogic.randomPoint(random, cfg().getInt("tpr.center-x", 0), cfg().getInt("tpr.center-z", 0),
                cfg().getInt("tpr.min-radius", 200), cfg().getInt("tpr.max-radius", 3000));
        // Chunk asynchron laden, damit der Hauptthread nicht blockiert.
        w.getChunkAtAsync(xz[0] >> 4, xz[1] >> 4).thenAccept(chunk -> ctx().runSync(() -> {
            int topY = w.getHighestBlockYAt(xz[0], xz[1]);
            Material mat = w.getBlockAt(xz[0], topY, xz[1]).getType();
            // The highest block must be solid, harmless ground. AIR, or a top at the world's
            // minimum height, marks an empty column.
            boolean bad = mat == Material.WATER || mat == Material.LAVA || mat == Material.MAGMA_BLOCK
                    || mat == Material.CACTUS || mat == Material.FIRE || mat == Material.AIR
                    || topY <= w.getMinHeight();
            if (bad) { tryTpr(p, w, attempts - 1); return; }
            // Centres the player on the block (+0.5), one block above the surface, and keeps their
            // current yaw and pitch.
            Location loc = new Location(w, xz[0] + 0.5, topY + 1, xz[1] + 0.5, p.getLocation().getYaw(), p.getLocation().getPitch());
            delayed(p, loc);
        }));
    }

    private void delayed(Player p, Location to) {
        UUID id = p.getUniqueId();
        int delay = cfg().getInt("delay-seconds", 3);
        // With no delay or with the bypass permission, the teleport starts at once and nothing is
        // put in waiting.
        if (delay <= 0 || p.hasPermission("awd.tpa.bypassdelay")) {
            p.teleportAsync(to);
            return;
        }
        // The entry marks the pending teleport, and onMove or onQuit remove it to cancel.
        Location start = p.getLocation();
        waiting.put(id, start);
        say(p, "teleporting", "seconds", String.valueOf(delay));
        // delay-seconds is multiplied by 20 to get server ticks. The task teleports only if its own
        // entry is still present and the player is online.
        ctx().runLater(delay * 20L, () -> {
            if (waiting.get(id) != start) return; // abgebrochen oder ersetzt – nichts tun
            waiting.remove(id);
            if (p.isOnline()) p.teleportAsync(to);
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String alias, String[] args) {
        // Suggests names only for the first argument of tpa and tpahere. Matching is a
        // case-insensitive prefix match, and the sender's own name is left out.
        if (args.length != 1) return List.of();
        // Nur die Befehle mit Zielnamen
        if (!(cmd.getName().equals("tpa") || cmd.getName().equals("tpahere"))) return List.of();
        String pre = args[0].toLowerCase(Locale.ROOT);
        return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(pre) && !n.equals(s.getName())).toList();
    }
}
