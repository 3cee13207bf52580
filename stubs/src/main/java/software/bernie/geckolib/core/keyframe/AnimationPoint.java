// Stand-in for GeckoLib's AnimationPoint: one step of a keyframe transition (tick, length, start and end values).
package software.bernie.geckolib.core.keyframe;

/**
 * Lacks GeckoLib's keyframe component.
 */
public record AnimationPoint(double currentTick, double transitionLength, double animationStartValue,
                             double animationEndValue) {
}
