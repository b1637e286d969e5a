// Part of the stand-in for the Paper server (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.command;

import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** The server console: it has every permission, and prints what it is told. */
public class ConsoleCommandSender implements CommandSender {
    private final Consumer<String> out;

    public ConsoleCommandSender(Consumer<String> out) { this.out = out; }

    @Override public boolean hasPermission(String permission) { return true; }

    @Override
    public void sendMessage(Component message) {
        out.accept("[console] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
