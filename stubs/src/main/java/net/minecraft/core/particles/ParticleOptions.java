// Stand-in for Minecraft's ParticleOptions: a particle to spawn (its type and parameters).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> m_6012_();
}
