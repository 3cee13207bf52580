/*
 * Lets CombatTraitVisuals swap the texture a gun is drawn with. Before GunItemRenderer resolves
 * its texture, the stack held by the root render context is checked for an override, and that
 * override is returned instead when one exists.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.render.GunItemRenderer;
import com.vicmatskiv.pointblank.client.render.HierarchicalRenderContext;
import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.CombatTraitVisuals;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GunItemRenderer.class)
public abstract class GunItemRendererTextureMixin {

    @Inject(
            method = "getTextureLocation(Lcom/vicmatskiv/pointblank/item/GunItem;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void pointblankevents$overrideTexture(GunItem animatable, @NotNull CallbackInfoReturnable<ResourceLocation> cir) {
        HierarchicalRenderContext context = HierarchicalRenderContext.getRoot();
        // Without a root context there is no stack to inspect, so the renderer's own texture is
        // used.
        if (context == null) return;

        ResourceLocation override = CombatTraitVisuals.texture(context.getItemStack());
        // A null result leaves the callback untouched, so the original method runs normally.
        if (override != null) cir.setReturnValue(override);
    }
}
