// Stand-in for GeckoLib's AnimationController: an animation controller and its playback speed.
package software.bernie.geckolib.core.animation;

public class AnimationController<T> {
    protected double animationSpeed = 1.0;

    public void setAnimationSpeed(double speed) {
        this.animationSpeed = speed;
    }
}
