// Stand-in for the Paper server API.
package org.bukkit;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    public static final Map<UUID, Player> players = new LinkedHashMap<>();
    public static final Map<String, World> worlds = new LinkedHashMap<>();
    private static PluginManager pluginManager = new PluginManager();

    private Bukkit() { }

    /** A new, empty server: no players, worlds, plugins or listeners. */
    public static void reset() {
        players.clear();
        worlds.clear();
        pluginManager = new PluginManager();
    }

    public static PluginManager getPluginManager() { return pluginManager; }
    /**
     * Unlike Bukkit's read-only view, this is the live map's values, so removing through it takes
     * a player offline.
     */
    public static Collection<Player> getOnlinePlayers() { return players.values(); }
    public static Player getPlayer(UUID id) { return players.get(id); }
    public static World getWorld(String name) { return worlds.get(name); }

    public static Player getPlayerExact(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
