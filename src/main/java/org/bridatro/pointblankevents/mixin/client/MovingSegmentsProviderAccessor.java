/*
 * Exposes four private float settings of MovingSegmentsProvider as getters through Mixin
 * accessors. A provider instance is cast to this interface to read them. No setters are declared,
 * so callers cannot change the shape settings through it.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.SegmentsProviders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only access to the private shape config of
 * {@code SegmentsProviders.MovingSegmentsProvider}.
 */
@Mixin(value = SegmentsProviders.MovingSegmentsProvider.class, remap = false)
public interface MovingSegmentsProviderAccessor {

    @Accessor("speedBlocksPerSecond")
    float getSpeedBlocksPerSecond();

    @Accessor("acceleration")
    float getAcceleration();

    @Accessor("minSegmentLength")
    float getMinSegmentLength();

    @Accessor("maxSegmentLength")
    float getMaxSegmentLength();
}
