// Stand-in for PointBlank's BlendingAnimationProcessor: advances a blended animation value by one tick.
package com.vicmatskiv.pointblank.client.controller;

import software.bernie.geckolib.core.animation.EasingType;
import software.bernie.geckolib.core.keyframe.AnimationPoint;

public class BlendingAnimationProcessor {
    private double value;

    public double tickAnimation(AnimationPoint point, EasingType easingType) {
        value = EasingType.lerpWithOverride(point, easingType);
        return value;
    }
}
