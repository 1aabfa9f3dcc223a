// Stand-in for Paper's org.bukkit.plugin.ServicesManager: one provider a service, the highest priority.
package org.bukkit.plugin;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jspecify.annotations.Nullable;

public final class ServicesManager {
    private record Provider(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {}

    private final List<Provider> providers = new CopyOnWriteArrayList<>();

    /**
     * Only the provider is recorded here, while Paper also fires a ServiceRegisterEvent when a
     * service is registered.
     */
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new Provider(service, provider, plugin, priority));
    }

    public <T> @Nullable T load(Class<T> service) {
        return providers.stream().filter(r -> r.service() == service).max(Comparator.comparing(Provider::priority))
                .map(r -> service.cast(r.provider())).orElse(null);
    }

    public void unregisterAll(Plugin plugin) { providers.removeIf(r -> r.plugin() == plugin); }
}
