/*
 * Reads and overwrites the recoil controller's sustained-fire offsets and cached noise values,
 * with one generated getter and one setter per field.
 */
package org.bridatro.pointblankevents.mixin.accessor;

import com.vicmatskiv.pointblank.client.controller.GunRecoilAnimationController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read/write access to {@link GunRecoilAnimationController}'s sustained-fire
 * state and cached noise values.
 */
@Mixin(value = GunRecoilAnimationController.class, remap = false)
public interface GunRecoilAnimationControllerAccessor {

    /**
     * Each field has a getter and a setter that name the same field, since remapping is off.
     */
    @Accessor("sustainedPitch")
    double pointblankevents$sustainedPitch();

    @Accessor("sustainedPitch")
    void pointblankevents$setSustainedPitch(double value);

    @Accessor("sustainedPosY")
    double pointblankevents$sustainedPosY();

    @Accessor("sustainedPosY")
    void pointblankevents$setSustainedPosY(double value);

    @Accessor("sustainedPosZ")
    double pointblankevents$sustainedPosZ();

    @Accessor("sustainedPosZ")
    void pointblankevents$setSustainedPosZ(double value);

    /**
     * The cached noise values can be written just like the sustained offsets, and a setter
     * replaces the controller's stored value.
     */
    @Accessor("cachedDrift")
    double pointblankevents$cachedDrift();

    @Accessor("cachedDrift")
    void pointblankevents$setCachedDrift(double value);

    @Accessor("cachedWobble")
    double pointblankevents$cachedWobble();

    @Accessor("cachedWobble")
    void pointblankevents$setCachedWobble(double value);

    @Accessor("cachedVShift")
    double pointblankevents$cachedVShift();

    @Accessor("cachedVShift")
    void pointblankevents$setCachedVShift(double value);
}
