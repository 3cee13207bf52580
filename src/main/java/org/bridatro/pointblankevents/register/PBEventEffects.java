/*
 * Registers the combat trait mob effect through a Forge deferred register in the pointblankevents
 * namespace; Forge creates the entry only once MOB_EFFECTS is registered on the mod event bus.
 */
package org.bridatro.pointblankevents.register;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.bridatro.pointblankevents.effects.CombatTraitStatusEffect;

/**
 * Registers the mob effects used by this mod (located in {@link org.bridatro.pointblankevents.effects}).
 *
 */
public enum PBEventEffects {
    ;


    public static final DeferredRegister<MobEffect> MOB_EFFECTS;

    public static final RegistryObject<MobEffect> COMBAT_TRAIT;

    static
    {
        MOB_EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "pointblankevents");
        // The RegistryObject stays empty until registration runs, so it must not be read before
        // then.
        COMBAT_TRAIT = MOB_EFFECTS.register("combat_trait", CombatTraitStatusEffect::new);
    }
}
