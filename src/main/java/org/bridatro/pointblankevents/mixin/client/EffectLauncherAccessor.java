/*
 * Exposes EffectLauncher's effectBuilders map. It is keyed by fire phase, and each value is a list
 * of builder suppliers. The getter returns the launcher's own field, so changes to the map change
 * what the launcher holds.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.vicmatskiv.pointblank.client.effect.EffectBuilder;
import com.vicmatskiv.pointblank.client.effect.EffectLauncher;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = EffectLauncher.class, remap = false)
public interface EffectLauncherAccessor
{
    @Accessor("effectBuilders")
    Map<GunItem.FirePhase, List<Supplier<EffectBuilder<? extends EffectBuilder<?, ?>, ?>>>> getEffectBuilders();
}
