// Stand-in for Minecraft's SculkSensorBlock: listens for game events nearby and turns ACTIVE on one.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SculkSensorPhase;
import net.minecraft.world.level.gameevent.GameEventListener;

public class SculkSensorBlock extends Block {
    public static final Property<SculkSensorPhase> f_154386_ = new Property<>("sculk_sensor_phase");
    private static final int RANGE = 8;

    public SculkSensorBlock() {
        super(true);
        registerDefaultState(m_49966_().m_61124_(f_154386_, SculkSensorPhase.INACTIVE));
    }

    @Override
    public GameEventListener listenerAt(ServerLevel level, BlockPos pos) {
        return (at, event, where) -> {
            double dx = where.f_82479_ - (pos.m_123341_() + 0.5);
            double dy = where.f_82480_ - (pos.m_123342_() + 0.5);
            double dz = where.f_82481_ - (pos.m_123343_() + 0.5);
            BlockState state = at.m_8055_(pos);
            if (dx * dx + dy * dy + dz * dz > RANGE * RANGE || !state.m_60713_(this)
                    || state.m_61143_(f_154386_) != SculkSensorPhase.INACTIVE) {
                return false;
            }
            // The sensor turns ACTIVE at once; in the game the vibration travels first, wool
            // between can block it, and a cooldown follows.
            at.m_46597_(pos, state.m_61124_(f_154386_, SculkSensorPhase.ACTIVE));
            return true;
        };
    }
}
