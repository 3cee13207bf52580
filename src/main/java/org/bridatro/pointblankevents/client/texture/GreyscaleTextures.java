package org.bridatro.pointblankevents.client.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.NotNull;

/**
 * Client-only lookup for desaturated copies of textures, mapped to a
 * white-to-grey gradient.
 *
 * <p>Each desaturated variant is registered as a synthetic
 * {@link SimpleTexture} under {@code pointblankevents:greyscale/<ns>/<path>}
 * and cached for the lifetime of the game.</p>
 */
public final class GreyscaleTextures {

    private static final String NAMESPACE = "pointblankevents";
    private static final String PREFIX    = "greyscale/";

    /**
     * A plain HashMap keyed by source location. Each source is computed and registered at most
     * once, and a failed build caches the source itself, so it is never retried.
     */
    private static final Map<ResourceLocation, ResourceLocation> CACHE = new HashMap<>();

    private GreyscaleTextures() {}

    /**
     * Return a grey-mapped variant of {@code source}; locations that are
     * already greyscale variants are returned unchanged.
     */
    @NotNull
    public static ResourceLocation of(@NotNull ResourceLocation source) {
        // Without this guard a variant would be wrapped again as
        // greyscale/pointblankevents/greyscale/...
        if (NAMESPACE.equals(source.m_135827_()) && source.m_135815_().startsWith(PREFIX)) {
            return source;
        }
        return CACHE.computeIfAbsent(source, GreyscaleTextures::create);
    }

    @NotNull
    private static ResourceLocation create(@NotNull ResourceLocation source) {
        // For example, minecraft:textures/item/stick.png becomes
        // pointblankevents:greyscale/minecraft/textures/item/stick.png.
        ResourceLocation id = ResourceLocation.m_214293_(
                NAMESPACE,
                PREFIX + source.m_135827_() + "/" + source.m_135815_());
        // When no id can be built, the original coloured texture is returned, and the cache stores
        // that mapping.
        if (id == null) {
            return source;
        }
        Minecraft.m_91087_().m_91097_().m_118495_(id,
                new GreyscaleTexture(id, source));
        return id;
    }

    /**
     * Per-pixel desaturation that preserves alpha and pushes the brightest
     * luminance up to white. Writes directly into {@code image}.
     */
    private static void desaturate(@NotNull NativeImage image) {
        // Only RGBA images are handled; any other format keeps its original colours.
        if (image.m_85102_() != NativeImage.Format.RGBA) {
            return;
        }
        int w = image.m_84982_();
        int h = image.m_85084_();

        // Two-pass: find max luminance, then rescale into [0, 255].
        int peak = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = image.m_84985_(x, y);
                // The unsigned shift keeps alpha in 0..255 even when the top bit is set.
                int a = c >>> 24;
                // Fully transparent pixels are ignored so that hidden colour data cannot raise the
                // peak and dim the visible pixels.
                if (a != 0) {
                    peak = Math.max(peak, luma(c));
                }
            }
        }
        if (peak <= 0) {
            return; // no visible non-black pixel — nothing to do.
        }

        // For example, with peak 128 the scale is about 1.99, so luma 64 becomes 127 and luma 128
        // becomes 255. The min below absorbs rounding past 255.
        float scale = 255.0f / peak;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = image.m_84985_(x, y);
                // Every pixel is rewritten, transparent ones included; alpha is carried over
                // unchanged.
                int a = c >>> 24;
                int l = Math.min(255, Math.round(luma(c) * scale));
                int out = (a << 24) | (l << 16) | (l << 8) | l; // ABGR
                image.m_84988_(x, y, out);
            }
        }
    }

    /**
     * Red is read from the low byte to match the ABGR packing. The weights sum to 1, so pure white
     * stays at 255.
     */
    private static int luma(int abgr) {
        int r = abgr & 0xFF;
        int g = (abgr >> 8) & 0xFF;
        int b = (abgr >> 16) & 0xFF;
        // ITU-R BT.709 weights, integer-rounded.
        return Math.round(0.2126f * r + 0.7152f * g + 0.0722f * b);
    }

    /**
     * The synthetic texture itself: loads the pixels of the {@link #source}
     * resource-location, then desaturates them in place.
     */
    private static final class GreyscaleTexture extends SimpleTexture {

        private final ResourceLocation source;

        private GreyscaleTexture(@NotNull ResourceLocation id,
                                 @NotNull ResourceLocation source) {
            super(id);
            this.source = source;
        }

        @Override
        protected TextureImage m_6335_(@NotNull ResourceManager manager) {
            // Pixels come from the source location, not from this texture's synthetic id.
            TextureImage inner = TextureImage.m_118155_(manager, source);
            try {
                desaturate(inner.m_118158_());
            } catch (IOException ignored) {
                // Leave the image as loaded.
            }
            return inner;
        }
    }
}
