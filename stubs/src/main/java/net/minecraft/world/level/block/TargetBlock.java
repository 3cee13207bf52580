// Stand-in for Minecraft's TargetBlock: outputs a redstone signal that is stronger the nearer a hit is to the centre.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class TargetBlock extends Block {
    public static final Property<Integer> OUTPUT_POWER = new Property<>("power");
    private static final int SIGNAL_TICKS = 8;

    public TargetBlock() {
        super(true);
        registerDefaultState(m_49966_().m_61124_(OUTPUT_POWER, 0));
    }

    private static int updateRedstoneOutput(LevelAccessor level, BlockState state, BlockHitResult hit, Entity entity) {
        Vec3 at = hit.m_82450_();
        BlockPos pos = hit.m_82425_();
        Direction face = hit.m_82434_();
        double dx = face.m_122429_() != 0 ? 0.0 : Math.abs(at.f_82479_ - pos.m_123341_() - 0.5);
        double dy = face.m_122430_() != 0 ? 0.0 : Math.abs(at.f_82480_ - pos.m_123342_() - 0.5);
        double dz = face.m_122431_() != 0 ? 0.0 : Math.abs(at.f_82481_ - pos.m_123343_() - 0.5);
        double offCentre = Math.max(dx, Math.max(dy, dz));
        int power = Math.max(1, (int) Math.ceil(15.0 * Math.max(0.0, Math.min(1.0, (0.5 - offCentre) / 0.5))));
        if (level instanceof Level world) {
            world.m_46597_(pos, state.m_61124_(OUTPUT_POWER, power));
            // Always 8 ticks here, while the game's target block holds its signal for 20 ticks
            // when the hitting entity is an arrow.
            world.m_186460_(pos, state.m_60734_(), SIGNAL_TICKS);
        }
        return power;
    }
}
