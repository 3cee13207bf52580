// Stand-in for GeckoLib's GeoItemRenderer: renders an item's baked model into the buffers and runs its render layers.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public abstract class GeoItemRenderer<T> implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected ItemStack currentItemStack;

    public GeoItemRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }

    public ItemStack getCurrentItemStack() {
        return currentItemStack;
    }

    /** Draws the stack's model with its texture, calling each layer before, for every bone, and after. */
    public void renderByItem(ItemStack stack, T animatable, BakedGeoModel model, PoseStack poseStack,
                             MultiBufferSource bufferSource, int packedLight) {
        currentItemStack = stack;
        ResourceLocation texture = getTextureLocation(animatable);
        // No animation is run before drawing, so each bone uses the fixed pivot and rotation it
        // was built with. GeckoLib applies the animatable's animation state first.
        RenderType type = RenderType.m_173215_("geo_item[" + texture + "]", DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, RenderType.CompositeState.m_110628_()
                        .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false)).m_110691_(false));
        VertexConsumer buffer = bufferSource.m_6299_(type);
        float partialTick = Minecraft.m_91087_().getPartialTick();
        // The overlay is a fixed OverlayTexture constant, not a value from the caller as in
        // GeckoLib's renderByItem.
        int overlay = OverlayTexture.f_118083_;
        poseStack.m_85836_();
        for (GeoRenderLayer<T> layer : renderLayers) {
            layer.preRender(poseStack, animatable, model, type, bufferSource, buffer, partialTick, packedLight, overlay);
        }
        for (GeoBone bone : model.topLevelBones()) {
            renderRecursively(poseStack, animatable, bone, type, bufferSource, buffer, false, partialTick,
                    packedLight, overlay, 1.0f, 1.0f, 1.0f, 1.0f);
        }
        for (GeoRenderLayer<T> layer : renderLayers) {
            layer.render(poseStack, animatable, model, type, bufferSource, buffer, partialTick, packedLight, overlay);
        }
        poseStack.m_85849_();
    }

    @Override
    public void applyRenderLayersForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                         MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                                         int packedLight, int packedOverlay) {
        for (GeoRenderLayer<T> layer : renderLayers) {
            layer.renderForBone(poseStack, animatable, bone, renderType, bufferSource, buffer, partialTick,
                    packedLight, packedOverlay);
        }
    }
}
