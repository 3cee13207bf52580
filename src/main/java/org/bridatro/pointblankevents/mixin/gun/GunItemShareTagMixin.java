package org.bridatro.pointblankevents.mixin.gun;

import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.service.CombatStateService;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Replaces the tag synced to clients for gun stacks with the network tag built by
 * {@link CombatStateService}.
 */
@Mixin(value = GunItem.class)
public abstract class GunItemShareTagMixin {

    /**
     * Merged into GunItem, so this replaces the tag Forge syncs for every gun stack. A null result
     * is permitted.
     */
    @Nullable
    public CompoundTag getShareTag(@NotNull ItemStack stack) {
        return CombatStateService.networkTag(stack);
    }
}
