// Stand-in for software.bernie.geckolib.core.animation.EasingType: scaffold, members added as the mod uses them.
package software.bernie.geckolib.core.animation;

public class EasingType {
}
