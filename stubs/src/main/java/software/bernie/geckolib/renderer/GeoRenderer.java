// Stand-in for GeckoLib's GeoRenderer: draws a baked model's bone tree, cube by cube, into a vertex consumer.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.util.RenderUtils;

public interface GeoRenderer<T> {
    /** Corner indices (bit 0: max x, bit 1: max y, bit 2: max z) of the six faces of a box. */
    int[][] FACES = {{0, 2, 6, 4}, {1, 5, 7, 3}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 1, 3, 2}, {4, 6, 7, 5}};
    float[][] NORMALS = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};

    ResourceLocation getTextureLocation(T animatable);

    default void reRender(BakedGeoModel model, PoseStack poseStack, MultiBufferSource bufferSource, T animatable,
                          RenderType renderType, VertexConsumer buffer, float partialTick, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha) {
        for (GeoBone bone : model.topLevelBones()) {
            renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, true, partialTick,
                    packedLight, packedOverlay, red, green, blue, alpha);
        }
    }

    default void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                   MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                   float partialTick, int packedLight, int packedOverlay,
                                   float red, float green, float blue, float alpha) {
        poseStack.m_85836_();
        // Bones are posed only by pivot and rotation. GeckoLib also applies each bone's position
        // offset and scale and skips hidden bones.
        RenderUtils.prepMatrixForBone(poseStack, bone);
        renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        if (!isReRender) {
            applyRenderLayersForBone(poseStack, animatable, bone, renderType, bufferSource, buffer, partialTick,
                    packedLight, packedOverlay);
        }
        for (GeoBone child : bone.getChildBones()) {
            renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender,
                    partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    /** Lets the renderer's layers see the bone, posed; no layers here. */
    default void applyRenderLayersForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                          MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                                          int packedLight, int packedOverlay) {
    }

    default void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
                                   int packedOverlay, float red, float green, float blue, float alpha) {
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        for (float[] cube : bone.getCubes()) {
            for (int face = 0; face < FACES.length; face++) {
                for (int corner : FACES[face]) {
                    // UVs are 0 or 1, chosen by the corner's x and y bits, and normals are written
                    // without the pose's normal matrix. GeckoLib uses each quad's own UVs from the
                    // model and turns normals by that matrix.
                    buffer.m_252986_(pose,
                                    (cube[0] + ((corner & 1) != 0 ? cube[3] : 0)) / 16.0f,
                                    (cube[1] + ((corner & 2) != 0 ? cube[4] : 0)) / 16.0f,
                                    (cube[2] + ((corner & 4) != 0 ? cube[5] : 0)) / 16.0f)
                            .m_85950_(red, green, blue, alpha)
                            .m_7421_((corner & 1) != 0 ? 1.0f : 0.0f, (corner & 2) != 0 ? 1.0f : 0.0f)
                            .m_7122_(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF)
                            .m_85969_(packedLight)
                            .m_5601_(NORMALS[face][0], NORMALS[face][1], NORMALS[face][2])
                            .m_5752_();
                }
            }
        }
    }
}
