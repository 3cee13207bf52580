// Stand-in for PointBlank's EffectLauncher: builds the effects configured for each fire phase as a gun's state changes.
package com.vicmatskiv.pointblank.client.effect;

import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.client.GunStateListener;
import com.vicmatskiv.pointblank.item.GunItem;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class EffectLauncher implements GunStateListener {
    private static final int MAX_ACTIVE = 64;
    private final Map<GunItem.FirePhase, List<Supplier<EffectBuilder<? extends EffectBuilder<?, ?>, ?>>>> effectBuilders;
    private final List<Effect> activeEffects = new ArrayList<>();

    public EffectLauncher(Map<GunItem.FirePhase, List<Supplier<EffectBuilder<? extends EffectBuilder<?, ?>, ?>>>> effectBuilders) {
        this.effectBuilders = effectBuilders;
    }

    public static Map<GunItem.FirePhase, List<Supplier<EffectBuilder<? extends EffectBuilder<?, ?>, ?>>>> defaultEffects() {
        Map<GunItem.FirePhase, List<Supplier<EffectBuilder<? extends EffectBuilder<?, ?>, ?>>>> map = new EnumMap<>(GunItem.FirePhase.class);
        map.put(GunItem.FirePhase.FIRING, List.of(MuzzleFlashEffect.Builder::new));
        map.put(GunItem.FirePhase.HIT_SCAN_ACQUIRED, List.of(DetachedProjectileEffect.Builder::new));
        map.put(GunItem.FirePhase.HIT_TARGET, List.of(ImpactEffect.Builder::new));
        return map;
    }

    public List<Effect> getActiveEffects() {
        return activeEffects;
    }

    @Override
    public void onStartFiring(LivingEntity shooter, GunClientState state, ItemStack itemStack) {
        applyPhaseEffects(GunItem.FirePhase.FIRING, shooter, state, itemStack, null);
    }

    @Override
    public void onHitScanTargetAcquired(LivingEntity shooter, GunClientState state, ItemStack itemStack, HitResult hitResult) {
        applyPhaseEffects(GunItem.FirePhase.HIT_SCAN_ACQUIRED, shooter, state, itemStack, hitResult);
    }

    @Override
    public void onHitScanTargetConfirmed(LivingEntity shooter, GunClientState state, ItemStack itemStack,
                                         HitResult hitResult, float damage) {
        applyPhaseEffects(GunItem.FirePhase.HIT_TARGET, shooter, state, itemStack, hitResult);
    }

    private void applyPhaseEffects(GunItem.FirePhase requestedFirePhase, LivingEntity living, GunClientState gunClientState,
                                   ItemStack itemStack, HitResult hitResult) {
        EffectBuilder.Context context = new EffectBuilder.Context(living, itemStack, hitResult);
        for (Supplier<EffectBuilder<? extends EffectBuilder<?, ?>, ?>> supplier
                : effectBuilders.getOrDefault(requestedFirePhase, List.of())) {
            EffectBuilder<?, ?> builder = supplier.get();
            Effect effect = builder.build(context);
            activeEffects.add(effect);
            if (activeEffects.size() > MAX_ACTIVE) {
                activeEffects.remove(0);
            }
        }
    }
}
