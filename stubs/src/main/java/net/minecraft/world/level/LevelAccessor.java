// Stand-in for Minecraft's LevelAccessor: the world as block callbacks see it (the stand-in Level is the only kind).
package net.minecraft.world.level;

public interface LevelAccessor {
}
