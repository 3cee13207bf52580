// Stand-in for Minecraft's DustParticleOptions: a coloured dust particle of a given scale.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public record DustParticleOptions(Vector3f color, float scale) implements ParticleOptions {
    private static final ParticleType<DustParticleOptions> TYPE = new ParticleType<>("minecraft:dust");

    @Override
    public ParticleType<?> m_6012_() {
        return TYPE;
    }
}
