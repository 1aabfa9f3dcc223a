// Stand-in for Paper's org.bukkit.plugin.messaging.Messenger: plugin channels in and out.
package org.bukkit.plugin.messaging;

import java.util.*;
import java.util.concurrent.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Messenger {
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {}

    private final Set<List<Object>> outgoing = ConcurrentHashMap.newKeySet();
    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();

    /**
     * Channel names are not checked here, unlike Paper, which rejects an invalid or overlong name
     * with an exception.
     */
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(List.of(plugin, channel)); }

    public void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.removeIf(k -> k.get(0) == plugin); }

    public boolean isOutgoingRegistered(Plugin plugin, String channel) { return outgoing.contains(List.of(plugin, channel)); }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Incoming(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.removeIf(i -> i.plugin() == plugin); }

    public void dispatch(Player player, String channel, byte[] data) {
        for (Incoming i : incoming) if (i.channel().equals(channel)) i.listener().onPluginMessageReceived(channel, player, data);
    }
}
