package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.item.FireModeInstance;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.events.GunAmmoConsumeEvent;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.GunStat;
import org.bridatro.pointblankevents.register.PBEventAttributes;

/**
 * Server-side helpers for ammo consumption: posting {@link GunAmmoConsumeEvent} for a shot and
 * passing the result through the combat rules, and the reload-charge reduction from the
 * ammo-efficiency attribute.
 */
public enum AmmoConsumptionService {
    ;

    /**
     * Resolves how much ammo a shot actually consumes. The requested consumption is posted as a
     * {@link GunAmmoConsumeEvent} (a cancelled event consumes nothing), clamped to
     * {@code [0, currentAmmo]}, and then passed through the combat rules.
     *
     * @return the new magazine count. With no player, or when the requested count does not
     *         drop below {@code currentAmmo}, {@code requestedNewAmmo} is returned unchanged.
     */
    public static int resolveRedirectedAmmo(@Nullable Player player, ItemStack itemStack,
                                            FireModeInstance fireModeInstance, int requestedNewAmmo,
                                            int currentAmmo) {
        if (player == null) return requestedNewAmmo;
        // Rounds this shot would take: current 10 with requested 7 gives 3.
        int additionalRounds = currentAmmo - requestedNewAmmo;
        // No drop, or a rise in count, skips the event and the combat rules entirely.
        if (additionalRounds <= 0) return requestedNewAmmo;
        GunAmmoConsumeEvent event = new GunAmmoConsumeEvent(player, itemStack, fireModeInstance, additionalRounds);
        MinecraftForge.EVENT_BUS.post(event);
        // A cancelled event consumes nothing, whatever amount a listener set.
        int amount = event.isCanceled() ? 0 : event.getAmount();
        // The listener amount is clamped to [0, currentAmmo] before the combat rules see it. The
        // returned count is currentAmmo minus their result.
        int resolved = CombatRuleHandler.resolveAmmoConsumption(
                player, itemStack, fireModeInstance, currentAmmo, Math.min(currentAmmo, Math.max(0, amount)));
        return currentAmmo - resolved;
    }

    /**
     * Rounds charged for {@code rounds} delivered rounds under the ammo efficiency: linear on
     * the rounds, rounding up and never above {@code rounds}.
     */
    public static int chargeFor(int rounds, @Nullable Player owner, @Nullable ItemStack gun) {
        if (rounds <= 0) return 0;
        double efficiency = resolveAmmoEfficiency(owner, gun);
        // No efficiency means every delivered round is charged.
        if (efficiency <= 0.0) return rounds;
        // Example: 10 rounds at efficiency 0.25 gives ceil(7.5 - 1e-6) = 8. The small offset stops
        // a product a hair above a whole number from adding an extra round. At efficiency 1 the
        // charge is 0.
        double charge = Math.ceil(rounds * (1.0d - efficiency) - 1e-6d);
        // Clamped to [0, rounds], so the charge never exceeds the rounds delivered.
        return (int) Mth.m_14008_(charge, 0.0d, rounds);
    }

    /**
     * Ammo efficiency {@code [0, 1]} for a gun carried by {@code owner}: the ammo-efficiency
     * entity attribute plus the gun's matching {@link GunStat}. Zero without an owner or the
     * attribute.
     */
    public static double resolveAmmoEfficiency(@Nullable Player owner, @Nullable ItemStack gun) {
        if (owner == null) return 0.0d;
        AttributeInstance inst = owner.m_21051_(PBEventAttributes.AMMO_EFFICIENCY.get());
        if (inst == null) return 0.0d;
        // The gun stat can push the sum outside [0, 1]; the clamp keeps it there.
        return Mth.m_14008_(inst.m_22135_() + GunStatModifierService.scopedAdd(owner, gun, GunStat.AMMO_EFFICIENCY),
                0.0d, 1.0d);
    }
}
