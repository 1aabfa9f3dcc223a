package dev.lumina.server;

// SHELL: to be written (issue 5)
import java.util.UUID;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

final class CoreProtectHook {
    static @Nullable CoreProtectHook create(LuminaServerPlugin plugin) { return null; }
    static @Nullable String name(UUID id) { return null; }
    void lookup(Player admin, String world, int x, int y, int z) {}
    void rollback(Player admin, String name, int seconds, int radius) {}
}
