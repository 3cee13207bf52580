// Stand-in for Minecraft's ClipContext: a ray from one point to another and which blocks stop it.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    final Vec3 from;
    final Vec3 to;
    private final Block block;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
    }

    boolean stopsAt(BlockState state) {
        return block == Block.COLLIDER ? state.m_60734_().hasCollision() : !state.m_60713_(Blocks.f_50016_);
    }

    public enum Block {
        COLLIDER,
        OUTLINE
    }

    /** Fluids never stop a ray here: the stand-in world holds no fluids. */
    public enum Fluid {
        NONE
    }
}
