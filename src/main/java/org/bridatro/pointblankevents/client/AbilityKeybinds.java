/*
 * Registers four ability key mappings. On each client tick end with a player present, it sends one
 * ability-use packet per buffered press of each key, tagged with the key's zero-based slot. KEYS
 * is filled during registration and read by the tick handler, so its entries stay null until
 * registration has run.
 */
package org.bridatro.pointblankevents.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.network.PBEventsNetwork;

@Mod.EventBusSubscriber(modid = "pointblankevents", value = Dist.CLIENT)
public enum AbilityKeybinds {
    ;

    private static final String CATEGORY = "key.categories.pointblankevents";
    /**
     * Its length must match the loop bound of 4 in register, which fills every slot.
     */
    private static final KeyMapping[] KEYS = new KeyMapping[4];

    /**
     * Key mapping registration fires on the mod bus, while the outer class listens on the default
     * Forge bus, hence this separate nested subscriber.
     */
    @Mod.EventBusSubscriber(modid = "pointblankevents", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void onRegisterKeyMappings(final @NotNull RegisterKeyMappingsEvent event) {
            AbilityKeybinds.register(event);
        }
    }

    private static void register(final @NotNull RegisterKeyMappingsEvent event) {
        // Slot 0 is named ability_1, up to slot 3 as ability_4.
        for (int slot = 0; slot < 4; slot++) {
            KeyMapping key = new KeyMapping(
                    "key.pointblankevents.ability_" + (slot + 1),
                    KeyConflictContext.IN_GAME,
                    InputConstants.Type.KEYSYM,
                    InputConstants.f_84822_.m_84873_(),
                    CATEGORY
            );
            KEYS[slot] = key;
            event.register(key);
        }
    }

    @SubscribeEvent
    public static void onClientTick(final TickEvent.@NotNull ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().f_91074_ == null) return;
        for (int slot = 0; slot < KEYS.length; slot++) {
            // Each buffered press sends its own packet: three presses on slot 2 in one tick give
            // three sendAbilityUse(2) calls.
            KeyMapping key = KEYS[slot];
            if (key == null) continue;
            while (key.m_90859_()) PBEventsNetwork.sendAbilityUse(slot);
        }
    }
}
