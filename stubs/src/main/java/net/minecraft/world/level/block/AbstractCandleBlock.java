// Stand-in for Minecraft's AbstractCandleBlock: a candle-like block that is lit or not.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class AbstractCandleBlock extends Block {
    public static final Property<Boolean> LIT = new Property<>("lit");

    protected AbstractCandleBlock() {
        super(true);
        registerDefaultState(m_49966_().m_61124_(LIT, false));
    }

    public static boolean m_151933_(BlockState state) {
        return state.m_60734_() instanceof AbstractCandleBlock && state.m_61143_(LIT);
    }

    public static void m_151899_(Player player, BlockState state, LevelAccessor level, BlockPos pos) {
        // This only unlights the block; the game also plays a sound, puts out smoke and sends a
        // game event.
        if (level instanceof Level world) {
            world.m_46597_(pos, state.m_61124_(LIT, false));
        }
    }
}
