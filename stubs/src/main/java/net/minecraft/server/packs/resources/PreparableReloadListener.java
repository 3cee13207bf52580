// Stand-in for Minecraft's PreparableReloadListener: something the server reloads from resources (run synchronously here).
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager manager);

    default String getName() {
        return getClass().getSimpleName();
    }
}
