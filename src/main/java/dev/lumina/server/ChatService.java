package dev.lumina.server;

// SHELL: to be written (issue 10)
import org.bukkit.event.Listener;

final class ChatService implements Listener {
    ChatService(LuminaServerPlugin plugin) {}
}
