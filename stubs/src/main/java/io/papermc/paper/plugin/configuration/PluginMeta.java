// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta.
package io.papermc.paper.plugin.configuration;

public record PluginMeta(String name, String version, String mainClass) {
    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMainClass() { return mainClass; }
}
