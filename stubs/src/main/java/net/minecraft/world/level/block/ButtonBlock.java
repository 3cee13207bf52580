// Stand-in for Minecraft's ButtonBlock: pressing powers it and schedules the tick that releases it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class ButtonBlock extends Block {
    public static final Property<Boolean> POWERED = new Property<>("powered");
    private final int ticksToStayPressed;

    public ButtonBlock(int ticksToStayPressed) {
        super(false);
        this.ticksToStayPressed = ticksToStayPressed;
        registerDefaultState(m_49966_().m_61124_(POWERED, false));
    }

    /**
     * Unlike Minecraft's press, this does not update neighbouring blocks after powering.
     */
    public void m_51116_(BlockState state, Level level, BlockPos pos) {
        level.m_46597_(pos, state.m_61124_(POWERED, true));
        level.m_186460_(pos, this, ticksToStayPressed);
    }
}
