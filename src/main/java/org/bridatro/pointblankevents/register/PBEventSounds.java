/*
 * Declares two sound events, ricochet and crit, through one Forge deferred register under the
 * pointblankevents namespace; each RegistryObject resolves only after SOUND_EVENTS has been
 * attached to the mod event bus and registration has run.
 */
package org.bridatro.pointblankevents.register;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public enum PBEventSounds {
    /**
     * The lone semicolon leaves the enum with no constants, so it only holds static fields.
     */
    ;
    /**
     * Each supplier below runs at registration time, and its sound id repeats the entry name under
     * this namespace.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "pointblankevents");
    /**
     * The sound of a ricochet.
     */
    public static final RegistryObject<SoundEvent> RICOCHET = SOUND_EVENTS.register("ricochet", () -> SoundEvent.m_262824_(Objects.requireNonNull(ResourceLocation.m_135820_("pointblankevents:ricochet"))));

    /**
     * The sound of a critical hit.
     */
    public static final RegistryObject<SoundEvent> CRIT = SOUND_EVENTS.register("crit", () -> SoundEvent.m_262824_(Objects.requireNonNull(ResourceLocation.m_135820_("pointblankevents:crit"))));

}
