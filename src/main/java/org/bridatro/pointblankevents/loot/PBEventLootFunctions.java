package org.bridatro.pointblankevents.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.NotNull;

/**
 * The mod's namespace for loot-function serialiser IDs. Loot tables reference a
 * function by the ID registered here. The concrete implementations live in this
 * package and are registered through {@link #register(IEventBus)}.
 */
public enum PBEventLootFunctions {
    /**
     * No constants: the enum only holds the static registrations below and can never be
     * instantiated.
     */
    ;

    /**
     * Registered IDs take the "pointblankevents" namespace, so loot tables refer to this function
     * as pointblankevents:roll_gun.
     */
    public static final DeferredRegister<LootItemFunctionType> LOOT_FUNCTIONS =
            DeferredRegister.create(Registries.f_257015_, "pointblankevents");

    /**
     * Renaming "roll_gun" breaks every loot table that references the old ID.
     */
    public static final RegistryObject<LootItemFunctionType> ROLL_GUN =
            LOOT_FUNCTIONS.register("roll_gun",
                    () -> new LootItemFunctionType(new RollGunFunction.Serializer()));

    /**
     * Registers the loot-function serialisers onto the given mod event bus.
     */
    public static void register(@NotNull IEventBus eventBus) {
        // Must be called on the mod event bus during mod construction, before registry events
        // fire, or ROLL_GUN never resolves.
        LOOT_FUNCTIONS.register(eventBus);
    }
}
