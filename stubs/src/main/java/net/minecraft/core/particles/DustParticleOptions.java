// Stand-in for net.minecraft.core.particles.DustParticleOptions: scaffold, members added as the mod uses them.
package net.minecraft.core.particles;

public class DustParticleOptions {
}
