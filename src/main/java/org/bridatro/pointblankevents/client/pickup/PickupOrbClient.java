/*
 * Registers the pickup orb's entity renderer on the client mod bus, so orbs of that entity type
 * are drawn by a PickupOrbRenderer built from the renderer context.
 */
package org.bridatro.pointblankevents.client.pickup;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventEntities;

/** Client wiring for {@link org.bridatro.pointblankevents.pickup.PickupOrb}: registers its entity renderer on the mod bus. */
@Mod.EventBusSubscriber(
    modid = "pointblankevents",
    bus = Mod.EventBusSubscriber.Bus.MOD,
    value = Dist.CLIENT)
public enum PickupOrbClient {
  /**
   * No constants: the enum only holds the static event handler.
   */
  ;

  @SubscribeEvent
  public static void onRegisterRenderers(EntityRenderersEvent.@NotNull RegisterRenderers event) {
    // The constructor reference serves as the renderer provider, called with the context when
    // renderers are built.
    event.registerEntityRenderer(PBEventEntities.PICKUP_ORB.get(), PickupOrbRenderer::new);
  }
}
