// Stand-in for PointBlank's RenderTypeProvider: cached render types for gun effects.
package com.vicmatskiv.pointblank.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

public class RenderTypeProvider {
    private static final RenderTypeProvider INSTANCE = new RenderTypeProvider();
    private final Map<ResourceLocation, RenderType> muzzleFlashTypes = new HashMap<>();

    public static RenderTypeProvider getInstance() {
        return INSTANCE;
    }

    public RenderType getMuzzleFlashRenderType(ResourceLocation texture) {
        return muzzleFlashTypes.computeIfAbsent(texture, t -> RenderType.m_173215_("pointblank:muzzle_flash",
                DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, 256, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173290_(new RenderStateShard.TextureStateShard(t, false, false))
                        .m_110685_(RenderStateShard.f_110136_)
                        .m_110691_(false)));
    }
}
