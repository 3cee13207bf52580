// Stand-in for GeckoLib's EasingType: an easing curve over 0..1, and the eased interpolation of an animation point.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.keyframe.AnimationPoint;

@FunctionalInterface
public interface EasingType {
    double apply(double progress);

    /** Interpolates the point's start to end value by its progress, eased by the given type (linear when null). */
    static double lerpWithOverride(AnimationPoint point, EasingType override) {
        double progress = point.currentTick() / point.transitionLength();
        double eased = override == null ? progress : override.apply(progress);
        return point.animationStartValue() + (point.animationEndValue() - point.animationStartValue()) * eased;
    }
}
