// Stand-in for Minecraft's BellBlock: rings when hit (the ring is only a sound, so nothing is shown).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class BellBlock extends Block {
    public BellBlock() {
        super(true);
    }

    public boolean m_152188_(Entity entity, Level level, BlockPos pos, Direction direction) {
        return level.m_8055_(pos).m_60713_(this);
    }
}
