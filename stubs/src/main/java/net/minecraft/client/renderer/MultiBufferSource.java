// Stand-in for Minecraft's MultiBufferSource: hands out a recording buffer per render type; ending a batch records it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return builders.computeIfAbsent(type, t -> {
                BufferBuilder builder = new BufferBuilder();
                builder.m_166779_(t.mode, t.format);
                return builder;
            });
        }

        /** Draws (records) what was buffered under the type, with the type's render state set up. */
        public void m_109912_(RenderType type) {
            BufferBuilder builder = builders.remove(type);
            if (builder != null) {
                RenderSystem.setShader(() -> null); // the label names only a shader this type's own state sets
                type.setupState.run();
                builder.end("batch " + type + (RenderSystem.getShader() == null ? "" : " shader=" + RenderSystem.getShader()));
                type.clearState.run();
            }
        }

        /** Ends every open batch, as the end of a frame does. */
        public void endBatch() {
            for (RenderType type : List.copyOf(builders.keySet())) {
                m_109912_(type);
            }
        }
    }
}
