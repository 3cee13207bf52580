package org.bridatro.pointblankevents.service;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Ordnance state carried by a projectile entity. */
public interface OrdnanceHolder {

    /**
     * Null when the projectile carries no ordnance state.
     */
    @Nullable
    OrdnanceRuntime pointblankevents$ordnance();

    void pointblankevents$setOrdnance(@Nullable OrdnanceRuntime ordnance);

    /** True once a player takes the controls. */
    boolean pointblankevents$isOrdnanceControlled();

    void pointblankevents$setOrdnanceControlled(boolean controlled);

    /**
     * Player-controlled motion integration.
     */
    void pointblankevents$driveOrdnance(@NotNull Vec3 position, @NotNull Vec3 velocity, double drag);

    /**
     * The projectile's own rendered model; {@code null} when it has none.
     */
    @Nullable
    default ItemStack pointblankevents$ordnanceModel() {
        // The default reports no own model.
        return null;
    }

    /**
     * The default setter discards the model, so the getter still returns null unless both are
     * overridden.
     */
    default void pointblankevents$setOrdnanceModel(@Nullable ItemStack model) {}
}
