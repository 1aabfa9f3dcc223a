// Stand-in for Paper's org.bukkit.plugin.ServicesManager: one provider a service, the highest priority.
package org.bukkit.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jspecify.annotations.Nullable;

public final class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new RegisteredServiceProvider<>(service, provider, plugin, priority));
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.stream().filter(r -> r.service() == service)
                .max((a, b) -> a.priority().compareTo(b.priority())).orElse(null);
    }

    public <T> @Nullable T load(Class<T> service) {
        var registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    public void unregisterAll(Plugin plugin) { providers.removeIf(r -> r.plugin() == plugin); }
}
