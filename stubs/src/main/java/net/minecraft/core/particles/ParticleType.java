// Stand-in for net.minecraft.core.particles.ParticleType: scaffold, members added as the mod uses them.
package net.minecraft.core.particles;

public class ParticleType<T> {
}
