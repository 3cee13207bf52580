/*
 * On each client tick end, while a GunItem is in hand, turns presses of a source key into
 * per-input hold gestures. A completed hold is sent to the server as an ability input, and a
 * released tap becomes a reload. Clicks are drained once per source key into a map, and every
 * input bound to that key reads the same result. Gesture state lives in the static GESTURES map
 * across ticks. Each early exit resets all gestures, so a hold never resumes after the player, the
 * inputs or the gun go away.
 */
package org.bridatro.pointblankevents.client;

import com.vicmatskiv.pointblank.client.ClientEventHandler;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.network.PBEventsNetwork;
import org.bridatro.pointblankevents.register.PBEventAbilities;
import org.bridatro.pointblankevents.service.HoldGesture;

@Mod.EventBusSubscriber(modid = "pointblankevents", value = Dist.CLIENT)
public enum AbilityInputWatcher {
    ;

    /**
     * One HoldGesture per input, created on first use and kept across ticks so a hold can span
     * many of them; reset() rewinds gestures rather than removing them.
     */
    private static final Map<PBEventAbilities.AbilityInput, HoldGesture> GESTURES =
            new EnumMap<>(PBEventAbilities.AbilityInput.class);

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onClientTick(final TickEvent.@NotNull ClientTickEvent event) {
        // Runs only in the END phase, so each tick advances every gesture once.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            reset();
            return;
        }
        Map<PBEventAbilities.AbilityInput, Integer> inputs = PBEventAbilities.clientInputs();
        if (inputs.isEmpty()) {
            reset();
            return;
        }

        ItemStack stack = player.m_21205_();
        // Switching to a non-gun item cancels any hold in progress.
        if (!(stack.m_41720_() instanceof GunItem gun)) {
            reset();
            return;
        }

        // Drain each source key's clicks once per tick, shared by every input bound to it.
        Map<PBEventAbilities.SourceKey, Boolean> events = new EnumMap<>(PBEventAbilities.SourceKey.class);
        for (PBEventAbilities.AbilityInput input : inputs.keySet()) {
            PBEventAbilities.SourceKey source = input.sourceKey();
            KeyMapping key = source == null ? null : keyFor(input);
            // A second input on the same source skips here, so the first drain's result serves
            // both inputs.
            if (key == null || events.containsKey(source)) continue;
            boolean clicked = false;
            while (key.m_90859_()) clicked = true;
            events.put(source, clicked);
        }

        for (Map.Entry<PBEventAbilities.AbilityInput, Integer> entry : inputs.entrySet()) {
            advance(player, gun, stack, entry.getKey(), entry.getValue(), events);
        }
    }

    private static void advance(final @NotNull LocalPlayer player,
                                final @NotNull GunItem gun,
                                final @NotNull ItemStack stack,
                                final @NotNull PBEventAbilities.AbilityInput input,
                                final int holdTicks,
                                final @NotNull Map<PBEventAbilities.SourceKey, Boolean> events) {
        KeyMapping key = keyFor(input);
        PBEventAbilities.SourceKey source = input.sourceKey();
        if (key == null || source == null) return;
        HoldGesture gesture = GESTURES.computeIfAbsent(input, k -> new HoldGesture());
        // A source that was not drained this tick counts as not clicked.
        switch (gesture.advance(events.getOrDefault(source, false), key.m_90857_(), holdTicks)) {
            case HOLD_COMPLETED -> PBEventsNetwork.sendAbilityInput(input);
            case TAP_RELEASED -> gun.tryReload(player, stack);
            default -> {}
        }
    }

    /**
     * The switch expression has no default, so it compiles only while RELOAD is the sole SourceKey
     * constant; adding a constant needs a case here.
     */
    private static @Nullable KeyMapping keyFor(final @NotNull PBEventAbilities.AbilityInput input) {
        PBEventAbilities.SourceKey source = input.sourceKey();
        if (source == null) return null;
        return switch (source) {
            case RELOAD -> ClientEventHandler.RELOAD_KEY.get();
        };
    }

    private static void reset() {
        GESTURES.values().forEach(HoldGesture::reset);
    }
}
