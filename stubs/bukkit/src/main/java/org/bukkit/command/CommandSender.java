// Stand-in for Bukkit's CommandSender: prints what it is sent and keeps it for tests to read.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandSender {

    private final String name;
    public final List<String> messages = new CopyOnWriteArrayList<>();

    public CommandSender(String name) { this.name = name; }

    public String getName() { return name; }

    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + message);
    }
}
