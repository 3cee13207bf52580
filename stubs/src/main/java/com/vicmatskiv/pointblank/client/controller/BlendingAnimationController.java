// Stand-in for PointBlank's BlendingAnimationController: eases bone position, rotation and scale between points.
package com.vicmatskiv.pointblank.client.controller;

import software.bernie.geckolib.core.animation.EasingType;
import software.bernie.geckolib.core.keyframe.AnimationPoint;

public class BlendingAnimationController {
    private final EasingType easingType;

    public BlendingAnimationController(EasingType easingType) {
        this.easingType = easingType;
    }

    public double process(AnimationPoint point) {
        return EasingType.lerpWithOverride(point, easingType);
    }

    public void addNextPosition(AnimationPoint point) {
        EasingType.lerpWithOverride(point, easingType);
    }

    public void addNextRotation(AnimationPoint point) {
        EasingType.lerpWithOverride(point, easingType);
    }

    public void addNextScale(AnimationPoint point) {
        EasingType.lerpWithOverride(point, easingType);
    }
}
