// Stand-in for PointBlank's BlendingAnimationController: blends bone position, rotation and scale through eased points.
package com.vicmatskiv.pointblank.client.controller;

import software.bernie.geckolib.core.animation.EasingType;
import software.bernie.geckolib.core.keyframe.AnimationPoint;

public class BlendingAnimationController {
    private final EasingType easingType;
    private double position;
    private double rotation;
    private double scale = 1.0;

    public BlendingAnimationController(EasingType easingType) {
        this.easingType = easingType;
    }

    public double process(AnimationPoint point) {
        return EasingType.lerpWithOverride(point, easingType);
    }

    public void addNextPosition(AnimationPoint point) {
        position = EasingType.lerpWithOverride(point, easingType);
    }

    public void addNextRotation(AnimationPoint point) {
        rotation = EasingType.lerpWithOverride(point, easingType);
    }

    public void addNextScale(AnimationPoint point) {
        scale = EasingType.lerpWithOverride(point, easingType);
    }
}
