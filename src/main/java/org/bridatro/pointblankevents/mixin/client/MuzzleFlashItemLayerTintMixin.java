/*
 * Swaps the texture that feeds the muzzle-flash render type inside MuzzleFlashItemLayer.render.
 * The wrap intercepts the getMuzzleFlashRenderType call and looks up the bullet tint of the
 * current render context's root item stack. It passes a greyscale copy of the texture only when
 * that tint is non-empty and covers the muzzle part. Every other case calls through with the
 * original texture.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.vicmatskiv.pointblank.client.render.HierarchicalRenderContext;
import com.vicmatskiv.pointblank.client.render.RenderTypeProvider;
import com.vicmatskiv.pointblank.client.render.layer.MuzzleFlashItemLayer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.texture.GreyscaleTextures;
import org.bridatro.pointblankevents.service.CombatTraitVisuals;
import org.bridatro.pointblankevents.util.BulletTint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * When the rendered gun has a non-empty bullet tint covering channel 2, the
 * muzzle flash render type is built from a greyscale copy of the muzzle
 * texture instead of the original, so the tint carries the hue.
 */
@Mixin(MuzzleFlashItemLayer.class)
public abstract class MuzzleFlashItemLayerTintMixin {

    @WrapOperation(method = "render(Lsoftware/bernie/geckolib/cache/object/BakedGeoModel;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/vicmatskiv/pointblank/item/GunItem;Lnet/minecraft/client/renderer/RenderType;Lcom/mojang/blaze3d/vertex/VertexConsumer;FIIFFFF)V", remap = false,
        at = @At(value = "INVOKE",
            target = "Lcom/vicmatskiv/pointblank/client/render/RenderTypeProvider;getMuzzleFlashRenderType(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/client/renderer/RenderType;"))
    private RenderType pointblankevents$neutraliseMuzzleTexture(RenderTypeProvider provider, ResourceLocation muzzleTexture,
                                                                @NotNull Operation<RenderType> original) {
        // A null texture is passed straight through, and no tint lookup is done for it.
        if (muzzleTexture == null) {
            return original.call(provider, muzzleTexture);
        }
        // The render method's arguments carry the GunItem but not its ItemStack, so the stack
        // comes from the hierarchical render context's root instead.
        BulletTint tint = CombatTraitVisuals.bullet(HierarchicalRenderContext.getRootItemStack());
        // The checks short-circuit left to right, so a null tint is never queried. A tint that
        // covers only other parts, such as tracer or trail, keeps the coloured texture.
        if (tint == null || tint.isEmpty() || !tint.covers(BulletTint.PART_MUZZLE)) {
            return original.call(provider, muzzleTexture);
        }
        // Only the texture argument changes. The provider and the rest of the render type
        // construction come from the original call.
        return original.call(provider, GreyscaleTextures.of(muzzleTexture));
    }
}
