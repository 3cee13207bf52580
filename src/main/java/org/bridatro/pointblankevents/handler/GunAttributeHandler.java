/*
 * Runs GunAttributeService.collect for every item attribute modifier event on the Forge bus,
 * giving it the item stack, the slot type and a way to add modifiers to that event.
 */
package org.bridatro.pointblankevents.handler;

import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.service.GunAttributeService;

/**
 * Adds the attribute modifiers collected by {@link GunAttributeService} to Forge's item attribute modifier event.
 */
@Mod.EventBusSubscriber(modid = "pointblankevents", bus = Mod.EventBusSubscriber.Bus.FORGE)
public enum GunAttributeHandler {
    /**
     * No constants: the enum only holds the static subscriber.
     */
    ;

    @SubscribeEvent
    public static void onItemAttributeModifiers(@NotNull ItemAttributeModifierEvent event) {
        // The event's addModifier is the sink, so each modifier collect reports lands on the event
        // directly.
        GunAttributeService.collect(event.getItemStack(), event.getSlotType(), event::addModifier);
    }
}
