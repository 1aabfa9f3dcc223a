package dev.lumina.server;

// SHELL: to be written (issue 10)
import org.jspecify.annotations.Nullable;

final class NetworkLink {
    NetworkLink(LuminaServerPlugin plugin, @Nullable LuckPermsPanel panel, MapService map, ChatService chat) {}
    void start() {}
    void stop() {}
    String code() { return ""; }
    boolean connected() { return false; }
}
