/*
 * Builds and caches one textured ribbon render type per texture, blend and depth-test combination
 * of a RibbonStyle. get() reduces a style to that key and builds a type through create() on a
 * miss. The cache holds at most 64 types and evicts the least recently used. Like the other shard
 * holders, the class extends RenderType only to reach its protected shards, and its constructor
 * always throws.
 */
package org.bridatro.pointblankevents.client.ribbon;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.ribbon.RibbonStyle;

/**
 * Textured ribbon render types, one per texture, blend and depth-test combination.
 */
public final class RibbonRenderTypes extends RenderType {

    /** Upper bound on cached types; the least recently used is evicted first. */
    private static final int MAX_CACHED = 64;

    /**
     * Access order (the true flag) makes every get count as a use; after an insert pushes the size
     * to 65, removeEldestEntry drops the least recently used type.
     */
    private static final Map<Key, RenderType> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, RenderType> eldest) {
            return size() > MAX_CACHED;
        }
    };

    private RibbonRenderTypes(String name, VertexFormat fmt, VertexFormat.Mode mode, int buf,
                              boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, fmt, mode, buf, affectsCrumbling, sortOnUpload, setup, clear);
        throw new IllegalStateException("Shard holder, not instantiable");
    }

    public static @NotNull RenderType get(@NotNull RibbonStyle style) {
        // Styles that differ only in fields outside texture, blend and depth test share one render
        // type.
        return CACHE.computeIfAbsent(new Key(style.texture(), style.blend(), style.depthTest()),
                RibbonRenderTypes::create);
    }

    private static @NotNull RenderType create(@NotNull Key key) {
        // The name encodes the whole key, for example
        // "pointblankevents:ribbon/ns/textures/a.png/<blend name>/depth", so distinct keys never
        // share a name.
        String name = "pointblankevents:ribbon/" + key.texture.m_135827_() + "/"
                + key.texture.m_135815_() + "/" + key.blend.serializedName()
                + (key.depthTest ? "/depth" : "/nodepth");

        return RenderType.m_173215_(name,
                DefaultVertexFormat.f_85820_,
                VertexFormat.Mode.QUADS, 1024,
                /* affectsCrumbling */ false,
                /* sortOnUpload */ false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172835_))
                        .m_173290_(new RenderStateShard.TextureStateShard(key.texture, false, false))
                        .m_110685_(key.blend == RibbonStyle.Blend.ADDITIVE
                                ? RenderStateShard.f_110136_ : RenderStateShard.f_110139_)
                        // NOTE: depth-tested or not is the ribbon style's own call

                        .m_110663_(key.depthTest ? RenderStateShard.f_110113_ : RenderStateShard.f_110111_)
                        .m_110687_(RenderStateShard.f_110115_)
                        .m_110661_(RenderStateShard.f_110110_)
                        .m_110671_(RenderStateShard.f_110152_)
                        .m_110677_(RenderStateShard.f_110155_)
                        .m_110691_(/* outline */ false));
    }

    /** Drops every cached type. */
    public static void clear() {
        CACHE.clear();
    }

    /**
     * Record equality over all three fields is what lets equal combinations hit the same cache
     * entry.
     */
    private record Key(@NotNull ResourceLocation texture, @NotNull RibbonStyle.Blend blend, boolean depthTest) {
    }
}
