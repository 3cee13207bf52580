// Stand-in for Minecraft's ServerLevelData: the saved state of a server level (its clock here).
package net.minecraft.world.level.storage;

public interface ServerLevelData {
    void m_6253_(long gameTime);
}
