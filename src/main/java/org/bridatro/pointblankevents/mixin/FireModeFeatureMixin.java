/*
 * Raises the pellet count of a Point Blank shot on a chance roll. After FireModeFeature computes
 * its pellet count and spread pair, the mixin asks BonusBulletPolicy for a chance and a bonus
 * count and rolls the shooter's random source. On success it replaces the returned pair with more
 * pellets and a policy-reduced spread. Each skip or hit can be logged with its reason when the
 * bonus debug option is on.
 */
package org.bridatro.pointblankevents.mixin;

import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.feature.FireModeFeature;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;
import org.bridatro.pointblankevents.service.BonusBulletPolicy;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FireModeFeature.class)
public abstract class FireModeFeatureMixin {

    @Unique
    private static final Logger POINTBLANKEVENTS$LOGGER = LogUtils.getLogger();

    /**
     * Injected at RETURN so the original pair is available through the callback before it is
     * replaced.
     */
    @Inject(method = {"getPelletCountAndSpread"}, at = @At("RETURN"), cancellable = true, remap = false)
    private static void modifyPelletCount(@Nullable LivingEntity player, GunClientState state, ItemStack itemStack,
                                          @NotNull CallbackInfoReturnable<Pair<Integer, Double>> cir) {
        // Without a shooter there is no chance, count or random source to roll, so the original
        // result stands.
        if (player == null) {
            return;
        }
        float chance = BonusBulletPolicy.resolveBonusBulletChance(player, itemStack);
        if (chance <= 0.0F) {
            pointblankevents$debugHitscan(player, "bonus-skip: chance<=0");
            return;
        }
        int bonusCount = BonusBulletPolicy.resolveBonusBulletCount(player, itemStack);
        if (bonusCount <= 0) {
            pointblankevents$debugHitscan(player, "bonus-skip: bonusCount<=0");
            return;
        }
        float roll = player.m_217043_().m_188501_();
        // The roll is uniform in [0, 1). A chance of 0.25 succeeds for rolls below 0.25 and fails
        // from 0.25 upward, and a chance of 1 or more always succeeds.
        if (roll >= chance) {
            pointblankevents$debugHitscan(player,
                    "bonus-miss: roll=" + String.format("%.3f", roll) + " chance=" + String.format("%.3f", chance));
            return;
        }
        Pair<Integer, Double> original = cir.getReturnValue();
        int rawPelletCount = original.getFirst();
        // A base count of zero or less is treated as one shot. Raw 0 with bonus 2 gives 3 pellets,
        // and raw 8 with bonus 2 gives 10.
        int effectiveBasePelletCount = Math.max(1, rawPelletCount);
        int newPelletCount = effectiveBasePelletCount + bonusCount;

        double reducedSpread = BonusBulletPolicy.reduceSpreadForBonus(original.getSecond());

        cir.setReturnValue(Pair.of(newPelletCount, reducedSpread));
        pointblankevents$debugHitscan(player,
                "bonus-hit: pelletsRaw " + rawPelletCount + " pelletsEffective " + effectiveBasePelletCount + "->" + newPelletCount
                        + " bonusCount=" + bonusCount
                        + " spread " + String.format("%.5f", original.getSecond())
                        + "->" + String.format("%.5f", reducedSpread)
                        + " roll=" + String.format("%.3f", roll)
                        + " chance=" + String.format("%.3f", chance));
    }

    @Unique
    private static void pointblankevents$debugHitscan(@NotNull LivingEntity player, String message) {
        if (PBEventsCombatTuning.debugBonusHitscanLog()) {
            POINTBLANKEVENTS$LOGGER.info("[PBEvents][hitscan-bonus] {} {}",
                    player.m_7755_().getString(), message);
        }
    }
}
