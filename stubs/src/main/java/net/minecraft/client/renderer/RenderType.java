// Stand-in for Minecraft's RenderType: a named vertex format, mode and composite render state; nothing compiled or bound.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;

public class RenderType extends RenderStateShard {
    /**
     * No shards, so setup sets nothing; Minecraft's glint type has its own shader, texture and
     * transparency.
     */
    private static final RenderType GLINT = m_173215_("glint", new VertexFormat("position_tex"),
            VertexFormat.Mode.QUADS, 256, CompositeState.m_110628_().m_110691_(false));
    final VertexFormat format;
    final VertexFormat.Mode mode;
    final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       CompositeState state) {
        return m_173215_(name, format, mode, bufferSize, false, false, state);
    }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                () -> state.shards.forEach(shard -> shard.setupState.run()),
                () -> state.shards.forEach(shard -> shard.clearState.run()));
    }

    public static RenderType m_110496_() {
        return GLINT;
    }

    public static final class CompositeState {
        final List<RenderStateShard> shards;
        final boolean outline;

        private CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = List.copyOf(shards);
            this.outline = outline;
        }

        public static Builder m_110628_() {
            return new Builder();
        }

        public static final class Builder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            /**
             * Keeps shards in call order, repeats included; Minecraft's builder replaces a
             * repeated kind, defaults unset ones and applies a fixed order.
             */
            private Builder add(RenderStateShard shard) {
                shards.add(shard);
                return this;
            }

            public Builder m_173292_(RenderStateShard.ShaderStateShard shader) {
                return add(shader);
            }

            public Builder m_173290_(RenderStateShard.TextureStateShard texture) {
                return add(texture);
            }

            public Builder m_110685_(RenderStateShard transparency) {
                return add(transparency);
            }

            public Builder m_110663_(RenderStateShard depthTest) {
                return add(depthTest);
            }

            public Builder m_110687_(RenderStateShard writeMask) {
                return add(writeMask);
            }

            public Builder m_110661_(RenderStateShard cull) {
                return add(cull);
            }

            public Builder m_110671_(RenderStateShard lightmap) {
                return add(lightmap);
            }

            public Builder m_110677_(RenderStateShard overlay) {
                return add(overlay);
            }

            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(shards, outline);
            }
        }
    }
}
