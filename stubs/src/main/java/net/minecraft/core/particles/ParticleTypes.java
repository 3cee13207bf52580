// Stand-in for Minecraft's ParticleTypes: the vanilla particles the mod spawns.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType f_123796_ = new SimpleParticleType("minecraft:cloud");
    public static final SimpleParticleType f_123797_ = new SimpleParticleType("minecraft:crit");
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("minecraft:electric_spark");

    private ParticleTypes() {
    }
}
