package org.bridatro.pointblankevents.dummy;

import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.events.shooter.GunShooterHitEvent;

/**
 * Feeds each {@link TestDummy}'s sampler on the server. {@link GunShooterHitEvent} supplies the
 * hit region and whether the shot was critical; {@link LivingDamageEvent}, listened to at the
 * lowest priority, supplies the final damage amount after other listeners have changed it.
 */
@Mod.EventBusSubscriber(modid = "pointblankevents", bus = Mod.EventBusSubscriber.Bus.FORGE)
public enum TestDummyTracker {
    /**
     * No constants; the enum only holds the static subscribers and can never be instantiated.
     */
    ;

    @SubscribeEvent
    public static void onGunHit(@NotNull GunShooterHitEvent event) {
        if (event.getTarget() instanceof TestDummy dummy) {
            dummy.noteIncomingShot(event.getHitRegion(), event.isCritical());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(@NotNull LivingDamageEvent event) {
        // This fires for every kind of damage the dummy takes, not only gun hits.
        if (event.getEntity() instanceof TestDummy dummy) {
            // The amount read here is the final one, because this listener runs at LOWEST
            // priority.
            dummy.recordDamage(event.getAmount());
        }
    }
}
