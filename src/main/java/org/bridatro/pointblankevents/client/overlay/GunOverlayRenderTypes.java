package org.bridatro.pointblankevents.client.overlay;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.bridatro.pointblankevents.register.GunOverlayEffect;
import org.bridatro.pointblankevents.util.GunOverlay;

/**
 * The render types that draw {@link GunOverlay} effects. Each draws through one of the {@link GunOverlayShaders}
 * core shaders, configured per effect with the palette, params, pixelation and shader-mode uniforms, plus the
 * per-model values pushed through {@link #setModelBounds}, {@link #setMuzzle}, {@link #setInstanceMatrix} and
 * {@link #setHeat} into the `PBEModel`, `PBEMuzzle`, `PBEInvModelMat` and `PBEHeat` uniforms.
 *
 * Cached per (texture, overlay, outline). The cache is bounded and evicts its least-recently-used
 * {@link RenderType} past {@value #MAX_CACHED} entries; an evicted type is simply rebuilt on next use.
 */
public final class GunOverlayRenderTypes extends RenderType {
  /** Maximum cached overlay {@link RenderType}s before the least-recently-used is evicted. */
  private static final int MAX_CACHED = 256;

  /** The {@code PBEMode} value passed to the outline shader. */
  private static final int OUTLINE_MODE = 12;

  /**
   * The origin for the GPU-side animation clock, and its wrap period, in nanoseconds, so the single-precision
   * {@code PBETime} value stays small — see {@link #animationSeconds}.
   */
  private static final long START_NANOS = System.nanoTime();
  /**
   * One hour. A float near 3600 has a spacing of about 0.00024 s, which is still fine-grained
   * enough for animation.
   */
  private static final long TIME_WRAP_NANOS = 3_600_000_000_000L;

  /** The current model's bounds, pushed as `PBEModel`. */
  private static Vector4f modelBounds = GunOverlayModelBounds.UNMEASURED;

  /**
   * Where the current gun's muzzle sits in its model (block units, unit `w`), or {@link GunOverlayMuzzle#UNKNOWN}
   * when the model has no `muzzleflash` marker bone. Pushed as `PBEMuzzle`.
   */
  private static Vector4f muzzle = GunOverlayMuzzle.UNKNOWN;

  /** The inverse model matrix for the current model, pushed as `PBEInvModelMat`. Identity until set. */
  private static Matrix4f instanceMatrix = new Matrix4f();

  /** The heat level for the upcoming model, pushed as `PBEHeat`. It is never reset between models. */
  private static float heatLevel = GunOverlayRenderTypes.DEFAULT_HEAT_LEVEL;

  /** The default heat level. */
  public static final float DEFAULT_HEAT_LEVEL = 1.0f;

  /**
   * Overlay render types, bounded and in access order: a lookup refreshes an entry's recency and a new one evicts
   * the eldest past {@link #MAX_CACHED}.
   */
  private static final Map<Key, RenderType> CACHE =
      new LinkedHashMap<>(16, 0.75f, true) {
        // The third constructor argument switches to access order, so computeIfAbsent hits refresh
        // an entry's recency.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, RenderType> eldest) {
          // Called after each insert. Returning true drops the least recently used entry, so the
          // map never holds more than MAX_CACHED types.
          return size() > MAX_CACHED;
        }
      };

  /** Shard-holder type only; instances are never created. */
  private GunOverlayRenderTypes(
      String name,
      VertexFormat format,
      VertexFormat.Mode mode,
      int bufferSize,
      boolean affectsCrumbling,
      boolean sortOnUpload,
      Runnable setupState,
      Runnable clearState) {
    super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    // Extending RenderType gives access to its protected state shards. The throw after the
    // required super call makes any construction fail.
    throw new IllegalStateException("Shard holder, not instantiable");
  }

  /**
   * The render type that draws one overlay layer over `texture`, or {@code null} when the shader for the
   * effect's blend has not loaded. Cached per (texture, overlay); the uniforms are applied when the shader state
   * is set up for a draw.
   */
  @Nullable
  public static RenderType get(
      @NotNull ResourceLocation texture, @NotNull GunOverlay overlay) {
    // Checked before the cache so a missing shader returns null without caching anything. Once the
    // shader loads, the type is built on the next call.
    if (GunOverlayShaders.overlay(overlay.effect().blend()) == null) return null;
    // One type per distinct key. Key equality falls back on ResourceLocation and GunOverlay
    // equality.
    return CACHE.computeIfAbsent(new Key(texture, overlay, false), GunOverlayRenderTypes::create);
  }

  /**
   * The render type that draws `texture` through {@link GunOverlayShaders#outline()}; {@code null} when the outline
   * shader has not loaded. Cached exactly like {@link #get}.
   */
  @Nullable
  public static RenderType outline(
      @NotNull ResourceLocation texture, @NotNull GunOverlay overlay) {
    if (GunOverlayShaders.outline() == null) return null;
    // Same null-before-cache rule as get, with the outline flag keeping outline types apart from
    // overlay types.
    return CACHE.computeIfAbsent(new Key(texture, overlay, true), GunOverlayRenderTypes::create);
  }

  private static RenderType create(@NotNull Key key) {
    GunOverlay overlay = key.overlay();
    boolean outline = key.outline();
    GunOverlayEffect.Blend blend = overlay.effect().blend();
    String name =
        "pointblankevents:gun_overlay/"
            + overlay.effect().id()
            + (outline ? "_outline" : "")
            + "/"
            + key.texture().m_135815_()
            + "/"
            + overlay.hashCode();
    // Outline and TRANSLUCENT types take one transparency shard and every other blend takes
    // another. This matches the shader GunOverlayShaders hands out for each.
    return RenderType.m_173215_(
        name,
        DefaultVertexFormat.f_85812_,
        VertexFormat.Mode.QUADS,
        256,
        false,
        false,
        RenderType.CompositeState.m_110628_()
            .m_173292_(
                new RenderStateShard.ShaderStateShard(
                    () -> {
                      // The shader is fetched on every setup rather than captured at creation. A
                      // cached type therefore picks up the instance from a later shader reload.
                      ShaderInstance shader =
                          outline
                              ? GunOverlayShaders.outline()
                              : GunOverlayShaders.overlay(blend);
                      // With no shader loaded, the supplier returns null and no uniforms are
                      // pushed.
                      if (shader != null) {
                        // Outlines always send OUTLINE_MODE, whatever mode the effect itself
                        // declares.
                        applyUniforms(shader, overlay, outline ? OUTLINE_MODE : overlay.effect().mode());
                      }
                      return shader;
                    }))
            .m_173290_(new RenderStateShard.TextureStateShard(key.texture(), false, false))
            .m_110685_(
                outline || blend == GunOverlayEffect.Blend.TRANSLUCENT
                    ? RenderStateShard.f_110139_
                    : RenderStateShard.f_110136_)
            .m_110663_(RenderStateShard.f_110113_)
            .m_110687_(RenderStateShard.f_110115_)
            .m_110661_(RenderStateShard.f_110110_)
            .m_110671_(RenderStateShard.f_110153_)
            .m_110677_(RenderStateShard.f_110155_)
            .m_110691_(false));
  }

  /** Sets the inverse model matrix pushed into the `PBEInvModelMat` uniform. */
  public static void setInstanceMatrix(@NotNull Matrix4f inverseRootPose) {
    // The matrix is kept by reference, so later changes the caller makes to it show up in the next
    // draw's uniform.
    instanceMatrix = inverseRootPose;
  }

  /** Sets the upcoming model's packed bounds, pushed into the `PBEModel` uniform. */
  public static void setModelBounds(@NotNull Vector4f bounds) {
    modelBounds = bounds;
  }

  /** Sets the upcoming model's packed muzzle position ({@link GunOverlayMuzzle#of}), pushed into `PBEMuzzle`. */
  public static void setMuzzle(@NotNull Vector4f point) {
    muzzle = point;
  }

  /** Sets the upcoming model's heat level, pushed as `PBEHeat` by {@link #applyUniforms}. */
  public static void setHeat(float level) {
    heatLevel = level;
  }

  /** Pushes the color/effect uniforms into the shader before the state draws it. */
  private static void applyUniforms(
      @NotNull ShaderInstance shader, @NotNull GunOverlay overlay, int shaderMode) {
    // Every uniform is looked up by name and skipped when the shader does not declare it, so a
    // shader may omit any of them.
    Uniform inverseModel = shader.m_173348_("PBEInvModelMat");
    if (inverseModel != null) {
      inverseModel.m_5679_(instanceMatrix);
    }
    Uniform bounds = shader.m_173348_("PBEModel");
    if (bounds != null) {
      // Read at setup time, so each draw gets whatever the latest setModelBounds and setMuzzle
      // calls left behind, not the values current when the type was created.
      Vector4f value = modelBounds;
      bounds.m_5805_(value.x, value.y, value.z, value.w);
    }
    Uniform barrelEnd = shader.m_173348_("PBEMuzzle");
    if (barrelEnd != null) {
      Vector4f value = muzzle;
      barrelEnd.m_5805_(value.x, value.y, value.z, value.w);
    }
    // Both palette colors always go in at alpha 1. Per-layer strength comes through PBEParams
    // instead.
    setColor(shader.m_173348_("PBEColorA"), overlay, overlay.colorA());
    setColor(shader.m_173348_("PBEColorB"), overlay, overlay.colorB());
    Uniform params = shader.m_173348_("PBEParams");
    if (params != null) {
      params.m_5805_(overlay.speed(), overlay.intensity(), overlay.scale(), overlay.phase());
    }
    Uniform pixelation = shader.m_173348_("PBEPixelation");
    if (pixelation != null) {
      pixelation.m_5985_(overlay.pixelation());
    }
    Uniform mode = shader.m_173348_("PBEMode");
    if (mode != null) {
      mode.m_142617_(shaderMode);
    }
    Uniform time = shader.m_173348_("PBETime");
    if (time != null) {
      time.m_5985_(animationSeconds());
    }
    Uniform heat = shader.m_173348_("PBEHeat");
    if (heat != null) {
      heat.m_5985_(heatLevel);
    }
  }

  /** Sets one palette uniform from {@code overlay}'s packed {@code rgb} at full strength. */
  private static void setColor(
      @Nullable Uniform uniform, @NotNull GunOverlay overlay, int packed) {
    if (uniform == null) return;
    uniform.m_5805_(
        overlay.red(packed), overlay.green(packed), overlay.blue(packed), 1.0f);
  }

  /**
   * The `PBETime` clock: seconds since {@link #START_NANOS}, wrapped every {@value #TIME_WRAP_NANOS} nanoseconds
   * so its single-precision value keeps enough resolution.
   */
  private static float animationSeconds() {
    // The modulo runs on the long before the float cast, so precision does not decay over a long
    // session. For example, 3_600_500_000_000 ns elapsed wraps to 500_000_000, which gives 0.5 s.
    // At each wrap the clock jumps back to 0.
    return (float) ((System.nanoTime() - START_NANOS) % TIME_WRAP_NANOS) / 1.0e9f;
  }

  /** The cache key: one render type per texture, overlay and outline flag. */
  private record Key(@NotNull ResourceLocation texture, @NotNull GunOverlay overlay, boolean outline) {}
}
