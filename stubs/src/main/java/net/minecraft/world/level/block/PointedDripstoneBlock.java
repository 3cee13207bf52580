// Stand-in for Minecraft's PointedDripstoneBlock: dripstone pointing up or down; a hanging one can be shot loose.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class PointedDripstoneBlock extends Block {
    public static final Property<Direction> f_154009_ = new Property<>("vertical_direction");

    public PointedDripstoneBlock() {
        super(true);
        registerDefaultState(m_49966_().m_61124_(f_154009_, Direction.UP));
    }

    /** The hanging column from pos downwards comes loose and leaves the ceiling. */
    private static void spawnFallingStalactite(BlockState state, ServerLevel level, BlockPos pos) {
        BlockPos at = pos;
        for (BlockState here = state; here.m_60734_() instanceof PointedDripstoneBlock
                && here.m_61143_(f_154009_) == Direction.DOWN; here = level.m_8055_(at)) {
            level.m_46597_(at, Blocks.f_50016_.m_49966_());
            at = new BlockPos(at.m_123341_(), at.m_123342_() - 1, at.m_123343_());
        }
    }
}
