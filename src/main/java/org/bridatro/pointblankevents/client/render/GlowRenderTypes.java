/*
 * Holds one shared glow render type and a colour helper that blends RGB channels toward white. The
 * class extends RenderType only so the static initializer can reach its protected shard constants.
 * Its constructor always throws, so callers use the static members and never create an instance.
 */
package org.bridatro.pointblankevents.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.jetbrains.annotations.NotNull;

public final class GlowRenderTypes extends RenderType {

    /**
     * Built once when the class initializes, so every caller of world() gets the same instance:
     * named "pointblankevents:glow", drawn as quads with a 1024 buffer size.
     */
    private static final RenderType WORLD = RenderType.m_173215_(
            "pointblankevents:glow",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 1024,
            /* affectsCrumbling */ false,
            /* sortOnUpload */ false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
                    .m_110685_(RenderStateShard.f_110136_)
                    .m_110663_(RenderStateShard.f_110113_)
                    .m_110687_(RenderStateShard.f_110115_)
                    .m_110661_(RenderStateShard.f_110110_)
                    .m_110691_(/* outline */ false));

    private GlowRenderTypes(String name, VertexFormat fmt, VertexFormat.Mode mode, int buf,
                            boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        // The super call is required because RenderType has no no-argument constructor; the throw
        // that follows ensures no instance is ever created.
        super(name, fmt, mode, buf, affectsCrumbling, sortOnUpload, setup, clear);

        throw new IllegalStateException("Shard holder, not instantiable");
    }

    /** The shared depth-tested glow pass. */
    public static @NotNull RenderType world() {
        return WORLD;
    }

    /** {@code rgb} pushed toward white by {@code amount} in [0, 1]. */
    public static int lighten(int rgb, float amount) {
        // Each channel moves independently, for example 0x804020 at 0.5: 128→192, 64→160, 32→144,
        // giving 0xC0A090; the top byte of the input is not carried into the result.
        int r = toward((rgb >> 16) & 0xFF, amount);
        int g = toward((rgb >> 8) & 0xFF, amount);
        int b = toward(rgb & 0xFF, amount);
        return (r << 16) | (g << 8) | b;
    }

    private static int toward(int channel, float amount) {
        // An amount of 0 keeps the channel and 1 yields 255; the min caps amounts above 1 at 255.
        return Math.min(255, Math.round(channel + (255 - channel) * amount));
    }
}
