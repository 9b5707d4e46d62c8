// Stand-in for the Paper server API.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;

/** Online while it is in Bukkit.players; the same name always has the same UUID, as on an offline-mode server. */
public class Player extends CommandSender {
    private final UUID id;
    private final Map<String, FixedMetadataValue> metadata = new HashMap<>();
    private Location location;

    public Player(String name, Location location) {
        super(name);
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location.clone(); }
    public void setLocation(Location to) { location = to; }
    public World getWorld() { return location.getWorld(); }
    public boolean isOnline() { return Bukkit.getPlayer(id) == this; }

    public void setMetadata(String key, FixedMetadataValue value) { metadata.put(key, value); }
    public boolean hasMetadata(String key) { return metadata.containsKey(key); }
    public FixedMetadataValue getMetadata(String key) { return metadata.get(key); }
    /**
     * Ignores owner, whereas Bukkit removes only the value that plugin set.
     */
    public void removeMetadata(String key, Plugin owner) { metadata.remove(key); }

    /**
     * Completes with true at once and lets no listener cancel; Paper may complete later after
     * loading the chunk.
     */
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        Bukkit.getPluginManager().callEvent(new PlayerTeleportEvent(this, getLocation(), to, PlayerTeleportEvent.TeleportCause.PLUGIN));
        location = to;
        return CompletableFuture.completedFuture(true);
    }
}
