// Stand-in for Minecraft's RenderStateShard: a named piece of render state with setup/clear actions and the shards the mod picks.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class RenderStateShard {
    public static final RenderStateShard f_110136_ = named("additive_transparency");
    public static final RenderStateShard f_110139_ = named("translucent_transparency");
    public static final RenderStateShard f_110111_ = named("no_depth_test");
    public static final RenderStateShard f_110113_ = named("lequal_depth_test");
    public static final RenderStateShard f_110115_ = named("color_write");
    public static final RenderStateShard f_110110_ = named("no_cull");
    public static final RenderStateShard f_110152_ = named("lightmap");
    public static final RenderStateShard f_110153_ = named("no_lightmap");
    public static final RenderStateShard f_110155_ = named("overlay");
    protected final String name;
    final Runnable setupState;
    final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    /**
     * Setup and clear do nothing here; in Minecraft these shards change GL blending, depth,
     * culling, lightmap and overlay state.
     */
    private static RenderStateShard named(String name) {
        return new RenderStateShard(name, () -> {}, () -> {});
    }

    @Override
    public String toString() {
        return name;
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), () -> {});
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        /**
         * Binds no texture, unlike Minecraft, which sets it on setup.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture[" + texture + (blur ? ",blur" : "") + (mipmap ? ",mipmap" : "") + "]", () -> {}, () -> {});
        }
    }
}
