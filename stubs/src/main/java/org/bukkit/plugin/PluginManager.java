// Stand-in for Paper's org.bukkit.plugin.PluginManager: plugins by name and @EventHandler dispatch.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.*;
import org.jspecify.annotations.Nullable;

public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {}

    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void addPlugin(Plugin plugin) { plugins.add(plugin); }

    public @Nullable Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler info = m.getAnnotation(EventHandler.class);
                // Methods with a wrong signature are skipped without a message, whereas Bukkit
                // logs them.
                if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, info));
            }
        }
    }

    public <T extends Event> T callEvent(T event) {
        // A handler runs for any event its parameter type accepts, so one taking PlayerEvent sees
        // joins, moves and quits, whereas Bukkit refuses handlers for event classes that have no
        // handler list.
        for (Handler h : handlers.stream().filter(h -> h.method().getParameterTypes()[0].isInstance(event) && h.plugin().isEnabled())
                .sorted(Comparator.comparing(h -> h.info().priority())).toList()) {
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException e) {
                h.plugin().getLogger().severe("Could not pass event " + event.getClass().getSimpleName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            }
        }
        return event;
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            plugin.onDisable();
        } catch (RuntimeException e) {
            plugin.getLogger().severe("Error disabling " + plugin.getName() + ": " + e);
            e.printStackTrace();
        }
        if (plugin instanceof org.bukkit.plugin.java.JavaPlugin jp) jp.setEnabled(false);
        handlers.removeIf(h -> h.plugin() == plugin);
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }

    public void disableAll() {
        for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
    }
}
