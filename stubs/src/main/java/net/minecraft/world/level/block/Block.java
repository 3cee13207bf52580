// Stand-in for Minecraft's Block: a block type with its default state and whether it collides.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEventListener;

public class Block {
    private final boolean hasCollision;
    private BlockState defaultState;

    public Block(boolean hasCollision) {
        this.hasCollision = hasCollision;
        this.defaultState = new BlockState(this, Map.of());
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultState;
    }

    public boolean hasCollision() {
        return hasCollision;
    }

    /** The game event listener a placed block of this kind holds (as a sculk sensor does), or null. */
    public GameEventListener listenerAt(ServerLevel level, BlockPos pos) {
        return null;
    }
}
