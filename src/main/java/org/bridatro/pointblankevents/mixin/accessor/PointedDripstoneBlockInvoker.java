/*
 * Lets mod code call the dripstone block's private static falling-stalactite spawn.
 */
package org.bridatro.pointblankevents.mixin.accessor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PointedDripstoneBlock.class)
public interface PointedDripstoneBlockInvoker {

    /**
     * Invoker binds this static method to the target, and Mixin replaces the body.
     */
    @Invoker("spawnFallingStalactite")
    static void pointblankevents$spawnFallingStalactite(BlockState state, ServerLevel level, BlockPos pos) {
        // Reached only if the mixin was not applied.
        throw new AssertionError();
    }
}
