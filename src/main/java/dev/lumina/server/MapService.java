package dev.lumina.server;

// SHELL: to be written (issue 10)
final class MapService {
    MapService(LuminaServerPlugin plugin) {}
}
