/*
 * Binds the test dummy entity type to TestDummyRenderer on the client mod bus, so the game builds
 * that renderer from its context whenever it sets up entity renderers.
 */
package org.bridatro.pointblankevents.client.dummy;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventEntities;

/**
 * Client half of the test dummy: binds its renderer. Subscribed on the client dist only.
 */
@Mod.EventBusSubscriber(modid = "pointblankevents", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public enum TestDummyClient {
    /**
     * No constants: the enum only holds the static event handler.
     */
    ;

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.@NotNull RegisterRenderers event) {
        event.registerEntityRenderer(PBEventEntities.TEST_DUMMY.get(), TestDummyRenderer::new);
    }
}
