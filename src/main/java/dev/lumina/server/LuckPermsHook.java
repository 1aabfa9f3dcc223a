package dev.lumina.server;

// SHELL: to be written (issue 4)
import com.google.gson.JsonObject;
import java.util.UUID;
import java.util.logging.Logger;
import org.jspecify.annotations.Nullable;

final class LuckPermsHook {
    static @Nullable LuckPermsHook create(Logger logger) { return null; }
    @Nullable JsonObject rank(UUID id) { return null; }
    void fill(UUID id, JsonObject msg) {}
}
