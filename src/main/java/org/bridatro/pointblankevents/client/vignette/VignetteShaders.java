/*
 * Holds the vignette shader for the renderer: when shaders register, it builds the instance and
 * stores it through the registration callback, and shader() hands it out, with null meaning the
 * vignette is not drawn this frame.
 */
package org.bridatro.pointblankevents.client.vignette;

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
import org.slf4j.Logger;

/**
 * Loads the trait vignette's core shader.
 *
 * <p>Registration is best-effort: if the shader fails to load, the error is
 * logged and the vignette simply stays disabled.
 */
@Mod.EventBusSubscriber(modid = "pointblankevents", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public enum VignetteShaders {
    ;

    public static final String SHADER_NAME = "pointblankevents_vignette";

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Null until the registration callback runs, and again after any load that throws.
     */
    private static @Nullable ShaderInstance shader;

    @SubscribeEvent
    public static void onRegisterShaders(@NotNull RegisterShadersEvent event) {
        // Cleared first so a failed reload does not leave an instance from an earlier load in use.
        shader = null;
        try {
            // Uses the same vertex format the render handler builds its full-screen quad with.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            SHADER_NAME, DefaultVertexFormat.f_85815_),
                    created -> shader = created);
        } catch (IOException exception) {
            LOGGER.error("[PBEvents] Failed to load the vignette shader, vignettes are disabled", exception);
        }
    }

    @Nullable
    public static ShaderInstance shader() {
        return shader;
    }
}
