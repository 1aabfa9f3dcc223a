// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta.
package io.papermc.paper.plugin.configuration;

public record PluginMeta(String name, String version) {
    public String getName() { return name; }

    public String getVersion() { return version; }
}
