// Stand-in for software.bernie.geckolib.core.keyframe.AnimationPoint: scaffold, members added as the mod uses them.
package software.bernie.geckolib.core.keyframe;

public class AnimationPoint {
}
