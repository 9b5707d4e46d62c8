// Stand-in for the Paper server API.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Each public @EventHandler method with one parameter gets the events of exactly that class. */
public class PluginManager {
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    public void registerEvents(Listener listener, Plugin owner) { listeners.add(listener); }

    public void callEvent(Object event) {
        for (Listener l : listeners)
            for (Method m : l.getClass().getMethods())
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == event.getClass()) {
                    try {
                        m.invoke(l, event);
                    } catch (ReflectiveOperationException e) {
                        // Bukkit logs a failing handler and goes on, while here the exception
                        // stops dispatch and reaches the caller.
                        throw new IllegalStateException(e);
                    }
                }
    }
}
