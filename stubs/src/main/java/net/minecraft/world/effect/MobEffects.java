// Stand-in for Minecraft's MobEffects: the vanilla effects the mod and its data refer to.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Slowness and weakness carry no attribute modifiers here, so unlike Minecraft's they change no
 * speed or attack damage.
 */
public class MobEffects {
    public static final MobEffect f_19597_ = register("minecraft:slowness", MobEffectCategory.HARMFUL, 0x5A6C81);
    public static final MobEffect f_19605_ = register("minecraft:regeneration", MobEffectCategory.BENEFICIAL, 0xCD5CAB);
    public static final MobEffect f_19606_ = register("minecraft:resistance", MobEffectCategory.BENEFICIAL, 0x99453A);
    public static final MobEffect f_19613_ = register("minecraft:weakness", MobEffectCategory.HARMFUL, 0x484D48);
    public static final MobEffect f_19614_ = register("minecraft:poison", MobEffectCategory.HARMFUL, 0x4E9331);
    public static final MobEffect f_19619_ = register("minecraft:glowing", MobEffectCategory.NEUTRAL, 0x94A061);

    private static MobEffect register(String id, MobEffectCategory category, int color) {
        MobEffect effect = new MobEffect(category, color);
        ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation(id), effect);
        return effect;
    }
}
