// Stand-in for net.minecraft.core.particles.ParticleOptions: scaffold, members added as the mod uses them.
package net.minecraft.core.particles;

public class ParticleOptions {
}
