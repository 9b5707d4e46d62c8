// Stand-in for GalveDor-Core, the plugin that loads addons.
package de.galvedor.api;

import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Listener;

public interface AddonContext {
    void registerPermission(String node, boolean byDefault);
    void registerCommand(String name, String permission, CommandExecutor executor, String[] aliases);
    void registerListener(Listener listener);
    void runTimer(long delayTicks, long periodTicks, Runnable task);
    void runLater(long delayTicks, Runnable task);
    void runSync(Runnable task);
    FileConfiguration config();
}
