// Stand-in for the Paper server API.
package org.bukkit.command;

import java.util.HashSet;
import java.util.Set;

/** Prints each message as "[name] text". */
public class CommandSender {
    private final String name;
    public final Set<String> permissions = new HashSet<>();

    public CommandSender(String name) { this.name = name; }

    public String getName() { return name; }
    public boolean hasPermission(String node) { return permissions.contains(node); }

    public void sendMessage(String text) { System.out.println("[" + name + "] " + text); }
}
