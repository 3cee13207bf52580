// Stand-in for Minecraft's ResourceManagerReloadListener: a reload listener with one callback.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void m_6213_(ResourceManager manager);

    @Override
    default void reload(ResourceManager manager) {
        m_6213_(manager);
    }
}
