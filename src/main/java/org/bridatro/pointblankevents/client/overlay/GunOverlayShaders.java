package org.bridatro.pointblankevents.client.overlay;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.GunOverlayEffect;
import org.slf4j.Logger;

/**
 * Loads the gun-overlay core shaders ({@code pointblankevents_gun_overlay}, {@code pointblankevents_gun_overlay_translucent}
 * and {@code pointblankevents_gun_overlay_outline}) on the mod bus, with the {@link DefaultVertexFormat#f_85812_} vertex
 * format. Used by {@link GunOverlayRenderTypes}, which binds the translucent one for
 * {@link GunOverlayEffect.Blend#TRANSLUCENT} overlays, the additive one for other overlays, and the outline one for
 * outlines. Each is `null` before registration has fired or when its shader failed to load.
 */
@Mod.EventBusSubscriber(
    modid = "pointblankevents",
    bus = Mod.EventBusSubscriber.Bus.MOD,
    value = Dist.CLIENT)
public enum GunOverlayShaders {
  /**
   * No constants: the enum is only a holder for static state and the event handler.
   */
  ;

  /** The additive overlay shader's resource name. */
  public static final String SHADER_NAME = "pointblankevents_gun_overlay";

  /** The shader {@link GunOverlayEffect.Blend#TRANSLUCENT} overlays bind instead. */
  public static final String TRANSLUCENT_SHADER_NAME = "pointblankevents_gun_overlay_translucent";

  /** The shader the outline binds. */
  public static final String OUTLINE_SHADER_NAME = "pointblankevents_gun_overlay_outline";

  private static final Logger LOGGER = LogUtils.getLogger();

  /**
   * Each slot stays null until store publishes an instance for it. GunOverlayRenderTypes reads
   * these on every draw setup.
   */
  private static @Nullable ShaderInstance additiveShader;
  private static @Nullable ShaderInstance translucentShader;
  private static @Nullable ShaderInstance outlineShader;

  @SubscribeEvent
  public static void onRegisterShaders(@NotNull RegisterShadersEvent event) {
    // A reload may fail to recompile a shader: clear the published instances so a failed load
    // disables the effects instead of leaving the previous instance bound.
    additiveShader = null;
    translucentShader = null;
    outlineShader = null;
    // Load order does not matter, since store picks the slot by name.
    load(event, SHADER_NAME);
    load(event, TRANSLUCENT_SHADER_NAME);
    load(event, OUTLINE_SHADER_NAME);
  }

  private static void load(@NotNull RegisterShadersEvent event, @NotNull String name) {
    try {
      // The slot is filled only through this callback, never directly from the constructor result.
      event.registerShader(
          new ShaderInstance(event.getResourceProvider(), name, DefaultVertexFormat.f_85812_),
          shader -> store(name, shader));
    } catch (IOException error) {
      // Only an IOException is caught here, so a failed shader leaves just its own slot null while
      // the other two still load.
      LOGGER.error(
          "[PBEvents] Failed to load gun overlay shader '{}', its effects are disabled", name, error);
    }
  }

  /** Publishes a loaded instance under the slot its name belongs to. */
  private static void store(@NotNull String name, @NotNull ShaderInstance shader) {
    // Any name that is neither translucent nor outline lands in the additive slot.
    if (TRANSLUCENT_SHADER_NAME.equals(name)) {
      translucentShader = shader;
    } else if (OUTLINE_SHADER_NAME.equals(name)) {
      outlineShader = shader;
    } else {
      additiveShader = shader;
    }
  }

  /** The loaded additive (or translucent) shader, or {@code null} if it has not loaded. */
  public static @Nullable ShaderInstance overlay(@NotNull GunOverlayEffect.Blend blend) {
    // Every blend other than TRANSLUCENT shares the additive shader.
    return blend == GunOverlayEffect.Blend.TRANSLUCENT ? translucentShader : additiveShader;
  }

  /** The loaded outline shader, or {@code null} if it has not loaded. */
  public static @Nullable ShaderInstance outline() {
    return outlineShader;
  }
}
