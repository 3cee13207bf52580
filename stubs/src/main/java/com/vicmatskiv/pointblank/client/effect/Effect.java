// Stand-in for PointBlank's Effect: a client visual spawned by a gun or projectile.
package com.vicmatskiv.pointblank.client.effect;

import net.minecraft.resources.ResourceLocation;

public interface Effect {
    ResourceLocation getTexture();

    void render(EffectRenderContext effectRenderContext);
}
