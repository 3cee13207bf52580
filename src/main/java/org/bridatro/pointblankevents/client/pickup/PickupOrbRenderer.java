package org.bridatro.pointblankevents.client.pickup;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;
import org.bridatro.pointblankevents.client.render.GlowRenderTypes;
import org.bridatro.pointblankevents.pickup.PickupOrb;

/**
 * Draws a {@link PickupOrb} as a soft glowing orb in its {@linkplain PickupOrb#color() color}: three stacked
 * camera-facing discs drawn with {@link GlowRenderTypes#world()}, bobbing on a slow sine and gently swelling.
 */
public class PickupOrbRenderer extends EntityRenderer<PickupOrb> {

  /** Fan segments per disc. */
  private static final int SEGMENTS = 16;

  /** The bright core as a multiple of the orb radius. */
  private static final float CORE_FRACTION = 0.42f;

  /** The inner halo, as a multiple of the orb radius, and its opacity. */
  private static final float INNER_HALO = 1.15f;

  private static final float INNER_HALO_ALPHA = 0.42f;

  /** The outer wash, as a multiple of the orb radius, and its opacity. */
  private static final float OUTER_HALO = 2.6f;

  private static final float OUTER_HALO_ALPHA = 0.16f;

  /** How far the core's color lightens toward white. */
  private static final float CORE_LIGHTEN = 0.65f;

  /** Entity ticks for one full bob, and the height of the bob in blocks. */
  private static final float BOB_TICKS = 34f;

  private static final float BOB_HEIGHT = 0.06f;

  /** The outer wash swells and eases on this slower cycle, by up to {@link #BREATH_DEPTH} of its resting size. */
  private static final float BREATH_TICKS = 47f;

  private static final float BREATH_DEPTH = 0.18f;

  /** Ticks over which a fresh orb grows to full size. */
  private static final float GROW_TICKS = 4f;

  public PickupOrbRenderer(EntityRendererProvider.@NotNull Context context) {
    super(context);
  }

  @Override
  public void m_7392_(
      @NotNull PickupOrb orb,
      float yaw,
      float partialTick,
      @NotNull PoseStack pose,
      @NotNull MultiBufferSource buffers,
      int packedLight) {
    // Adding the partial tick lets the bob, breath and growth move smoothly between ticks.
    float age = orb.f_19797_ + partialTick;
    int color = orb.color();
    // Grows linearly from 0 to 1 over GROW_TICKS. At age 2 the orb is at half size.
    float grown = Math.min(1.0f, age / GROW_TICKS);
    // The core radius is half the orb size, floored at 0.02 so a zero-size orb still shows. For
    // example, size 0.5 gives 0.25 at full growth.
    float core = Math.max(0.02f, orb.size() * 0.5f) * grown;
    // 6.2831855 is 2π, giving one full sine per BREATH_TICKS. Breath swings between 0.82 and 1.18.
    float breath = 1.0f + Mth.m_14031_(age / BREATH_TICKS * 6.2831855f) * BREATH_DEPTH;

    pose.m_85836_();
    // Lifted by half the core radius, plus a bob of up to ±BOB_HEIGHT blocks.
    pose.m_85837_(
        0.0,
        Mth.m_14031_(age / BOB_TICKS * 6.2831855f) * BOB_HEIGHT + core * 0.5f,
        0.0);
    // Billboard to the camera so every layer reads as a circle from any side, then write the world matrix.
    pose.m_252781_(f_114476_.m_253208_());

    VertexConsumer buffer = buffers.m_6299_(GlowRenderTypes.world());
    Matrix4f matrix = pose.m_85850_().m_252922_();
    // Drawn widest first. Both the outer radius and its alpha swell with breath. With core 0.25,
    // the radius reaches 0.65 × breath and the alpha about 0.19 at its peak.
    disc(buffer, matrix, core * OUTER_HALO * breath, color, OUTER_HALO_ALPHA * breath);
    disc(buffer, matrix, core * INNER_HALO, color, INNER_HALO_ALPHA);
    disc(buffer, matrix, core * CORE_FRACTION, GlowRenderTypes.lighten(color, CORE_LIGHTEN), 1f);
    // Popped before super so the base renderer gets the pose without the bob and billboard
    // rotation.
    pose.m_85849_();
    super.m_7392_(orb, yaw, partialTick, pose, buffers, packedLight);
  }

  /**
   * One radial disc in the billboard plane: a fan from {@code centerAlpha} at the middle to fully transparent at
   * the rim, each segment written as a quad with a doubled center vertex.
   */
  private static void disc(
      @NotNull VertexConsumer buffer,
      @NotNull Matrix4f matrix,
      float radius,
      int color,
      float centerAlpha) {
    float r = ((color >> 16) & 0xFF) / 255f;
    float g = ((color >> 8) & 0xFF) / 255f;
    float b = (color & 0xFF) / 255f;
    // Clamped so a centerAlpha above 1 or below 0 still gives a valid vertex alpha.
    float a0 = Mth.m_14036_(centerAlpha, 0f, 1f);
    for (int i = 0; i < SEGMENTS; i++) {
      // The last segment ends at exactly 2π, so the rim closes with no gap.
      float angle0 = (float) (Math.PI * 2 * i / SEGMENTS);
      float angle1 = (float) (Math.PI * 2 * (i + 1) / SEGMENTS);
      // Each segment takes four vertices. Writing the center twice collapses the quad into one fan
      // triangle.
      buffer.m_252986_(matrix, 0f, 0f, 0f).m_85950_(r, g, b, a0).m_5752_();
      buffer.m_252986_(matrix, 0f, 0f, 0f).m_85950_(r, g, b, a0).m_5752_();
      buffer
          .m_252986_(
              matrix, Mth.m_14089_(angle0) * radius, Mth.m_14031_(angle0) * radius, 0f)
          .m_85950_(r, g, b, 0f)
          .m_5752_();
      buffer
          .m_252986_(
              matrix, Mth.m_14089_(angle1) * radius, Mth.m_14031_(angle1) * radius, 0f)
          .m_85950_(r, g, b, 0f)
          .m_5752_();
    }
  }

  /** Not used by the glow layers, but required by {@link EntityRenderer}; a plain white texture. */
  @Override
  public @NotNull ResourceLocation m_5478_(@NotNull PickupOrb orb) {
    return new ResourceLocation("textures/misc/white.png");
  }
}
