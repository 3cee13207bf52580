/*
 * Lets mod code overwrite the interpolator's two final duration values through generated setters.
 */
package org.bridatro.pointblankevents.mixin.accessor;

import com.vicmatskiv.pointblank.client.BiDirectionalInterpolator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Write access to {@link BiDirectionalInterpolator}'s final duration fields.
 */
@Mixin(value = BiDirectionalInterpolator.class, remap = false)
public interface BiDirectionalInterpolatorAccessor {

    /**
     * Mutable strips the final modifier, so this setter can write the field after construction.
     */
    @Mutable
    @Accessor("fullDuration")
    void setFullDuration(long duration);

    /**
     * Writes duration on its own; full duration is left as it was.
     */
    @Mutable
    @Accessor("duration")
    void setDuration(long duration);
}
