// Stand-in for Minecraft's LeverBlock: pulling flips it on or off.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class LeverBlock extends Block {
    public static final Property<Boolean> POWERED = new Property<>("powered");

    public LeverBlock() {
        super(false);
        registerDefaultState(m_49966_().m_61124_(POWERED, false));
    }

    /**
     * Unlike Minecraft's pull, neighbouring blocks are not updated after the flip.
     */
    public BlockState m_54676_(BlockState state, Level level, BlockPos pos) {
        BlockState pulled = state.m_61124_(POWERED, !state.m_61143_(POWERED));
        level.m_46597_(pos, pulled);
        return pulled;
    }
}
