package org.bridatro.pointblankevents.mixin;

import java.lang.reflect.Method;

import net.minecraft.gametest.framework.GameTestRegistry;

import org.bridatro.pointblankevents.gametest.GameTestFilter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the registration of every gametest method that {@link GameTestFilter} rejects, so the
 * {@value GameTestFilter#PROPERTY} system property decides which tests the gametest server runs.
 */
@Mixin(GameTestRegistry.class)
public abstract class GameTestRegistryFilterMixin {

    @Inject(method = "register(Ljava/lang/reflect/Method;)V", at = @At("HEAD"), cancellable = true)
    private static void pointblankevents$filterTestMethod(Method method, CallbackInfo ci) {
        if (!GameTestFilter.accepts(method)) {
            ci.cancel();
        }
    }
}
