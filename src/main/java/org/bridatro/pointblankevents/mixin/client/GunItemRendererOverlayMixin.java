/*
 * Adds a GunOverlayLayer to every GunItemRenderer when its constructor returns, giving the layer
 * the renderer itself as its GeoRenderer parent.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.render.GunItemRenderer;
import com.vicmatskiv.pointblank.item.GunItem;

import org.bridatro.pointblankevents.client.overlay.GunOverlayLayer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.renderer.GeoRenderer;

@SuppressWarnings({"MixinAnnotationTarget", "unchecked"})
@Mixin(GunItemRenderer.class)
public abstract class GunItemRendererOverlayMixin {

    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void pointblankevents$addOverlayLayer(CallbackInfo ci) {
        // The casts through GeoRenderer and Object are needed because the mixin class does not
        // extend GunItemRenderer at compile time; "unchecked" covers the generic cast.
        GeoRenderer<GunItem> self = (GeoRenderer<GunItem>) this;
        ((GunItemRenderer) (Object) this).addRenderLayer(new GunOverlayLayer(self));
    }
}
