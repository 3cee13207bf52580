package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.effect.AbstractEffect;

import java.util.function.Supplier;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Pointblank's {@code startPositionProvider} on {@link AbstractEffect.AbstractEffectBuilder} is private, hence this
 * accessor: together with
 * {@link org.bridatro.pointblankevents.mixin.client.DetachedProjectileEffectBuilderMixin} it lets the ricochet start
 * position replace the builder's own start position while the detached effect is built.
 */
@Mixin(value = AbstractEffect.AbstractEffectBuilder.class, remap = false)
@FunctionalInterface
public interface AbstractEffectBuilderAccessor
{
    /** Replaces the builder's start position provider. */
    @Accessor("startPositionProvider")
    void setStartPositionProvider(Supplier<Vec3> startPositionProvider);
}
