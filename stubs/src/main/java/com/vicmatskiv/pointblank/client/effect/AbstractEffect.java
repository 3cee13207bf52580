// Stand-in for PointBlank's AbstractEffect: texture, colour and timing shared by effects.
package com.vicmatskiv.pointblank.client.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import java.util.function.Supplier;

public abstract class AbstractEffect implements Effect {
    protected ResourceLocation texture;
    protected int color;
    protected long duration;
    protected long delay;
    protected Vec3 startPosition;

    protected AbstractEffect(AbstractEffectBuilder<?, ?> builder, EffectBuilder.Context context) {
        this.texture = builder.texture;
        this.color = builder.color;
        this.duration = builder.duration;
        this.delay = builder.delay;
        this.startPosition = builder.startPositionProvider != null ? builder.startPositionProvider.get()
                : context.getStartPosition();
    }

    @Override
    public ResourceLocation getTexture() {
        return texture;
    }

    public long getDuration() {
        return duration;
    }

    public long getDelay() {
        return delay;
    }

    protected static float channel(int color, int shift) {
        return ((color >> shift) & 0xFF) / 255.0F;
    }

    public abstract static class AbstractEffectBuilder<T extends AbstractEffectBuilder<T, E>, E extends AbstractEffect>
            implements EffectBuilder<T, E> {
        protected Supplier<Vec3> startPositionProvider;
        protected ResourceLocation texture;
        protected int color = 0xFFFFFF;
        protected long duration = 250L;
        protected long delay;
    }
}
