/*
 * Wraps the easing lerp in the animation processor's tick so that a non-finite result is swapped
 * for a usable number before the animation uses it.
 */
package org.bridatro.pointblankevents.mixin.animation;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.vicmatskiv.pointblank.client.controller.BlendingAnimationProcessor;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import software.bernie.geckolib.core.animation.EasingType;
import software.bernie.geckolib.core.keyframe.AnimationPoint;

/**
 * Guards {@link EasingType#lerpWithOverride(AnimationPoint, EasingType)} inside
 * {@link BlendingAnimationProcessor}'s {@code tickAnimation} against NaN/Infinite results,
 * falling back to the point's end value (or 0 when there is no point).
 */
@Mixin(BlendingAnimationProcessor.class)
public abstract class BlendingProcessorEasingNaNMixin {

    /**
     * The descriptor pins the exact lerpWithOverride signature, and every matching call inside
     * tickAnimation is wrapped.
     */
    @WrapOperation(
            method = "tickAnimation",
            at = @At(value = "INVOKE", target = "Lsoftware/bernie/geckolib/core/animation/EasingType;lerpWithOverride(Lsoftware/bernie/geckolib/core/keyframe/AnimationPoint;Lsoftware/bernie/geckolib/core/animation/EasingType;)D"),
            remap = false
    )
    private double pointblankevents$guardNonFiniteEasing(AnimationPoint animationPoint, EasingType easingType,
                                                         @NotNull Operation<Double> original) {
        // Runs the original lerp first; the fallback below applies only to its result.
        double value = original.call(animationPoint, easingType);

        // Double.isFinite is false for NaN and both infinities, so 0.5 passes through while NaN
        // goes to the fallback.
        if (Double.isFinite(value)) {
            return value;
        }

        // With a point, its end value stands in for the broken lerp, and a null point yields 0.0.
        return animationPoint == null ? 0.0D : animationPoint.animationEndValue();
    }
}
