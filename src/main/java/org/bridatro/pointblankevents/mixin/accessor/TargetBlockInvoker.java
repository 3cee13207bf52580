/*
 * Lets mod code trigger the target block's static redstone output update for a given hit.
 */
package org.bridatro.pointblankevents.mixin.accessor;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.TargetBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(TargetBlock.class)
public interface TargetBlockInvoker {

    /**
     * Returns the target's int result unchanged, and Mixin replaces this body at load time.
     */
    @Invoker("updateRedstoneOutput")
    static int pointblankevents$updateRedstoneOutput(LevelAccessor level, BlockState state, BlockHitResult hitResult, Entity entity) {
        // Runs only when the mixin was not applied.
        throw new AssertionError();
    }
}
