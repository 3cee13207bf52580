// Stand-in for net.minecraft.core.particles.ParticleTypes: scaffold, members added as the mod uses them.
package net.minecraft.core.particles;

public class ParticleTypes {
}
