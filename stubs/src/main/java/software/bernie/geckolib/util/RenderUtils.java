// Stand-in for GeckoLib's RenderUtils: moves a pose into a bone's space (about its pivot, by its rotation).
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import software.bernie.geckolib.cache.object.GeoBone;

public final class RenderUtils {
    private RenderUtils() {}

    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        poseStack.m_85837_(bone.getPivotX() / 16.0, bone.getPivotY() / 16.0, bone.getPivotZ() / 16.0);
        poseStack.m_252781_(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        poseStack.m_85837_(-bone.getPivotX() / 16.0, -bone.getPivotY() / 16.0, -bone.getPivotZ() / 16.0);
    }
}
