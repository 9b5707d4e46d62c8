// Stand-in for the Paper server API.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Prints each message as "[name] text" and keeps it in messages. */
public class CommandSender {
    private final String name;
    public final Set<String> permissions = new HashSet<>();
    public final List<String> messages = new ArrayList<>();

    public CommandSender(String name) { this.name = name; }

    public String getName() { return name; }
    public boolean hasPermission(String node) { return permissions.contains(node); }

    public void sendMessage(String text) {
        messages.add(text);
        System.out.println("[" + name + "] " + text);
    }
}
